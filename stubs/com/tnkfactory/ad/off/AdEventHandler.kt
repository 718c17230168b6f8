/*
 * Stand-in for the TNK ad SDK's event handler (com.tnkfactory.ad.off): an ad item's click
 * reaches the listener that a caller set.
 */
package com.tnkfactory.ad.off

class AdEventHandler {
    interface OnAdEventListener {
        fun onClick(adid: String, appName: String)
    }

    private var listener: OnAdEventListener? = null

    fun setOnAdEventListener(listener: OnAdEventListener) {
        this.listener = listener
    }

    fun onClick(adid: String, appName: String) {
        listener?.onClick(adid, appName)
    }
}
