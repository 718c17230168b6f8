/*
 * Stand-in for the Tapjoy SDK (com.tapjoy), an ad service: connecting with an empty key fails; a
 * placement requested before a connection fails; otherwise its content gets ready, later through
 * the main looper, and shows as a plain screen, TJAdUnitActivity.
 */
package com.tapjoy

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import java.util.Hashtable

interface TJConnectListener {
    fun onConnectSuccess()
    fun onConnectFailure()
}

class TJError(val code: Int, val message: String)

interface TJPlacementListener {
    fun onRequestFailure(placement: TJPlacement, error: TJError)
    fun onContentReady(placement: TJPlacement)
}

class TJPlacement internal constructor(val name: String, private val listener: TJPlacementListener) {
    var isContentReady = false
        private set

    fun requestContent() {
        Handler(Looper.getMainLooper()).post {
            if (Tapjoy.context == null) {
                listener.onRequestFailure(this, TJError(0, "Tapjoy is not connected"))
            } else {
                isContentReady = true
                listener.onContentReady(this)
            }
        }
    }

    /**
     * This only starts a screen that shows the placement name, while the Tapjoy SDK shows the ad
     * content itself.
     */
    fun showContent() {
        val context = Tapjoy.context ?: return
        if (!isContentReady) return
        context.startActivity(Intent(context, TJAdUnitActivity::class.java)
            .putExtra("placement", name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

object Tapjoy {
    internal var context: Context? = null

    @JvmStatic
    fun connect(context: Context, sdkKey: String, connectFlags: Hashtable<String, Any>?, listener: TJConnectListener) {
        Handler(Looper.getMainLooper()).post {
            if (sdkKey.isEmpty()) {
                listener.onConnectFailure()
            } else {
                this.context = context.applicationContext
                listener.onConnectSuccess()
            }
        }
    }

    @JvmStatic
    fun getPlacement(name: String, listener: TJPlacementListener) = TJPlacement(name, listener)
}

/** The placement's content: a plain screen with its name. */
class TJAdUnitActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply { text = intent.getStringExtra("placement") })
    }
}
