/*
 * Stand-in for the TNK ad SDK's ad item styles (com.tnkfactory.ad.style): one plain item class,
 * a row with the ad's name whose click goes to the TnkContext's event handler.
 */
package com.tnkfactory.ad.style

import android.view.View
import android.widget.TextView
import com.tnkfactory.ad.TnkContext
import com.tnkfactory.ad.off.data.AdListVo
import kotlin.reflect.KClass

interface ITnkOffAdItem {
    val adItem: AdListVo
    val view: View

    class Plain(tnkContext: TnkContext, override val adItem: AdListVo) : ITnkOffAdItem {
        override val view: View = TextView(tnkContext.activity).apply {
            text = adItem.appName
            setPadding(24, 24, 24, 24)
            setOnClickListener { tnkContext.eventHandler.onClick(adItem.adid, adItem.appName) }
        }
    }

    companion object {
        /** Makes the item of class viewClass, which takes (TnkContext, AdListVo). */
        fun newInstance(tnkContext: TnkContext, viewClass: KClass<out ITnkOffAdItem>, adItem: AdListVo): ITnkOffAdItem =
            viewClass.java.getConstructor(TnkContext::class.java, AdListVo::class.java).newInstance(tnkContext, adItem)
    }
}
