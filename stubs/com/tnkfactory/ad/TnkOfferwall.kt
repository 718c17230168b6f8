/*
 * Stand-in for the TNK ad SDK (com.tnkfactory.ad), an ad service that is not served. Only the
 * members that the app calls. Its ads are those held in memory by AdRepository (off.data),
 * which a caller adds: there are no canned ads.
 */
package com.tnkfactory.ad

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.tnkfactory.ad.basic.PlacementViewLayout
import com.tnkfactory.ad.off.AdEventHandler
import com.tnkfactory.ad.off.data.AdRepository
import com.tnkfactory.ad.style.ITnkOffAdItem
import kotlin.reflect.KClass

class TnkError(val message: String)

interface TnkResultListener {
    fun onFail(error: TnkError)
    fun onSuccess()
}

/** The offerwall: loads once an app key was given, then lists every ad that the SDK holds. */
class TnkOfferwall(private val activity: Activity) {
    fun load(listener: TnkResultListener) {
        Handler(Looper.getMainLooper()).post {
            if (appKey.isNullOrEmpty()) listener.onFail(TnkError("no app key")) else listener.onSuccess()
        }
    }

    fun getAdListView(appId: Long): View = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        val tnkContext = TnkContext(activity as AppCompatActivity)
        AdRepository.getAllAds().forEach { addView(ITnkOffAdItem.newInstance(tnkContext, ITnkOffAdItem.Plain::class, it).view) }
    }

    companion object {
        @JvmStatic
        var appKey: String? = null
    }
}

class TnkContext(val activity: AppCompatActivity) {
    val eventHandler = AdEventHandler()
}

interface PlacementEventListener

object TnkAdConfig {
    private val layoutConfig = TnkAdLayoutConfig()

    fun getLayoutConfig() = layoutConfig
}

/** Names, for each placement, its item class and its PlacementViewLayout class. */
class TnkAdLayoutConfig {
    val placementAdConfig = PlacementAdConfig()

    class PlacementAdConfig {
        val placementLayout = HashMap<String, Any>()
    }

    class TnkPlacementAdListLayout(
        val viewClass: KClass<out ITnkOffAdItem>,
        val viewLayout: KClass<out PlacementViewLayout>
    )
}
