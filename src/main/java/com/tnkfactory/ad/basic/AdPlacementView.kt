/*
 * Shows a list of offer ads for one placement inside a LinearLayout that also serves as its own
 * lifecycle owner. loadAdList stores the placement id and runs fetchAdList on an IO coroutine.
 * showAdList wraps each AdListVo in an item view, builds the placement's layout class by
 * reflection and passes it the items. update drops removed items and hides the view once none
 * remain. Ad clicks from the TnkContext event handler go to handleAdClick on the main thread.
 */
package com.tnkfactory.ad.basic

import android.app.Activity
import android.util.Log
import android.view.View
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.doOnAttach
import androidx.core.view.doOnDetach
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.lifecycleScope

import com.tnkfactory.ad.PlacementEventListener
import com.tnkfactory.ad.TnkAdConfig
import com.tnkfactory.ad.TnkAdLayoutConfig
import com.tnkfactory.ad.TnkContext
import com.tnkfactory.ad.off.AdEventHandler
import com.tnkfactory.ad.off.data.AdListVo
import com.tnkfactory.ad.off.data.isRemoved
import com.tnkfactory.ad.off.data.PlacementPubInfo
import com.tnkfactory.ad.style.ITnkOffAdItem

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AdPlacementView(private val activity: Activity) : LinearLayout(activity), LifecycleOwner {

    /**
     * Moves to RESUMED while attached to a window and back to CREATED after detaching, which
     * drives lifecycleScope.
     */
    val lifecycleRegistry: LifecycleRegistry by lazy {
        LifecycleRegistry(this)
    }

    override fun getLifecycle(): Lifecycle = lifecycleRegistry

    var placementEventListener: PlacementEventListener? = null


    var layoutConfig : TnkAdLayoutConfig = TnkAdConfig.getLayoutConfig()

    lateinit var pubInfo : PlacementPubInfo

    /**
     * Before showAdList creates the layout, the value is only stored here and is copied in by
     * initView.
     */
    var spanCount : Int = 1
        set(value) {
            field = value
            placementViewLayout?.spanCount = value
        }

    var pageRowCount : Int = 0
        set(value){
            field = value
            placementViewLayout?.pageRowCount = value
        }

    val adList: ArrayList<AdListVo> = arrayListOf()

    val adListViewItem: ArrayList<ITnkOffAdItem> = arrayListOf()

    var placementViewLayout: PlacementViewLayout? = null

    /**
     * The init block reads this, so building the view with an activity that is not an
     * AppCompatActivity throws ClassCastException.
     */
    val tnkContext: TnkContext by lazy {
        TnkContext(activity as AppCompatActivity)
    }


    init {
        lifecycleRegistry.currentState = Lifecycle.State.INITIALIZED

        doOnAttach {
            lifecycleRegistry.currentState = Lifecycle.State.RESUMED
        }

        doOnDetach {
            lifecycleRegistry.currentState = Lifecycle.State.CREATED
        }

        tnkContext.eventHandler.setOnAdEventListener(object : AdEventHandler.OnAdEventListener {
            override fun onClick(adid: String, appName: String) {

                // Clicks are handled on the main dispatcher, so handleAdClick may touch views.
                lifecycleScope.launch(Dispatchers.Main) {
                    handleAdClick(this@AdPlacementView, adid, appName)
                }
            }
        })
    }

    fun getBasicAdItem(adItem: AdListVo): ITnkOffAdItem {
        // Requires placementId to be set and mapped to a TnkPlacementAdListLayout; otherwise this
        // throws NullPointerException or ClassCastException.
        val layout = layoutConfig.placementAdConfig.placementLayout[placementId]!! as TnkAdLayoutConfig.TnkPlacementAdListLayout
        return ITnkOffAdItem.newInstance(tnkContext, layout.viewClass, adItem)
    }


    @Suppress("UNCHECKED_CAST")
    fun initView(placementId: String): PlacementViewLayout {
        val layout = layoutConfig.placementAdConfig.placementLayout[placementId]!! as TnkAdLayoutConfig.TnkPlacementAdListLayout

        // The layout class needs a public constructor taking an Activity, and it receives the
        // current settings.
        return layout.viewLayout.java.getConstructor(Activity::class.java).newInstance(activity).apply {
            pubInfo = this@AdPlacementView.pubInfo
            placementEventListener = this@AdPlacementView.placementEventListener
            spanCount = this@AdPlacementView.spanCount
            pageRowCount = this@AdPlacementView.pageRowCount
        }
    }

    var placementId: String? = null

    fun loadAdList(placementId: String) {
        this.placementId = placementId

        lifecycleScope.launch(Dispatchers.IO) {
            fetchAdList(placementId, this@AdPlacementView)
        }
    }

    fun showAdList(): Int {
        Log.d("showAdList", "${adList.size}")

        // Appends one item per ad to any items already held.
        adListViewItem.addAll(adList.map { adItem ->
            getBasicAdItem(adItem)
        })

        placementViewLayout = initView(placementId!!)

        // A new layout is created on every call, then bound to this view and filled.
        placementViewLayout?.apply {
            initView(this@AdPlacementView)
            update(adListViewItem)
        }

        return adListViewItem.size
    }

    fun update(): Int {
        // For example, with 5 items of which 2 are removed, the layout gets 3 and 3 is returned;
        // if all are removed, the view is hidden and 0 is returned.
        adListViewItem.removeAll(adListViewItem.filter { it.adItem.isRemoved })
        if (adListViewItem.size > 0) {
            placementViewLayout?.update(adListViewItem)
        } else {
            this.visibility = View.GONE
        }
        return adListViewItem.size
    }
}
