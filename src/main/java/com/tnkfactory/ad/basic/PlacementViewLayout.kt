/*
 * Holds an AdPlacementView's item views: initView installs this layout as the view's only child,
 * and each update rebuilds it as a vertical stack of horizontal rows.
 */
package com.tnkfactory.ad.basic

import android.app.Activity
import android.view.ViewGroup
import android.widget.LinearLayout

import com.tnkfactory.ad.PlacementEventListener
import com.tnkfactory.ad.off.data.PlacementPubInfo
import com.tnkfactory.ad.style.ITnkOffAdItem

/**
 * Lays a placement's ad items out in rows of spanCount. A placement may name a subclass of its own,
 * which needs a public constructor taking a single Activity.
 */
open class PlacementViewLayout(val activity: Activity) : LinearLayout(activity) {

    var spanCount: Int = 1

    var pageRowCount: Int = 0

    lateinit var pubInfo: PlacementPubInfo

    var placementEventListener: PlacementEventListener? = null

    init {
        orientation = VERTICAL
    }

    open fun initView(view: AdPlacementView) {
        view.removeAllViews()
        view.addView(this)
    }

    open fun update(items: List<ITnkOffAdItem>) {
        removeAllViews()
        // Rows are rebuilt from scratch, and a spanCount of 0 or less counts as 1; e.g. five items
        // with spanCount 2 chunk into rows of 2, 2 and 1, and since every cell has width 0 and
        // weight 1, the lone last item fills its row.
        items.chunked(spanCount.coerceAtLeast(1)).forEach { rowItems ->
            addView(LinearLayout(activity).apply {
                rowItems.forEach { item ->
                    (item.view.parent as? ViewGroup)?.removeView(item.view)
                    addView(item.view, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
                }
            })
        }
    }
}
