/*
 * Lets the app be watched without a device: start walks MainActivity through the two pageReady
 * calls of a normal start and prints the page, overlay state, step and message after each, and
 * adPlacementExample loads two ads into an AdPlacementView and prints its rows before and after a
 * click.
 */
package kr.co.sytarel.sma

import android.os.Looper
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.tnkfactory.ad.TnkAdConfig
import com.tnkfactory.ad.TnkAdLayoutConfig
import com.tnkfactory.ad.basic.AdPlacementView
import com.tnkfactory.ad.basic.PlacementViewLayout
import com.tnkfactory.ad.off.data.AdListVo
import com.tnkfactory.ad.off.data.AdRepository
import com.tnkfactory.ad.style.ITnkOffAdItem
import kr.co.sytarel.sma.ext.SMAScriptBridge
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Not a test (the test run does not pick it up): starts the app under Robolectric, its host here,
 * and prints what its screen shows; and runs the README's AdPlacementView example. See README.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun show(activity: MainActivity, moment: String) {
        // Drains the main looper first so anything posted to the main thread has landed before the
        // views are read.
        idle()
        val step = activity.findViewById<ProgressBar>(R.id.start_progress)!!.progress
        val message = activity.findViewById<TextView>(R.id.start_message)!!.text
        val overlay = if (activity.findViewById<View>(R.id.start_overlay)!!.visibility == View.VISIBLE) "shown" else "gone"
        // The step is shown out of 5, the progress the start reaches once /page/main is ready.
        println("[$moment] page: ${shadowOf(activity.browser).lastLoadedUrl} | start overlay $overlay, step $step of 5: \"$message\"")
    }

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        show(activity, "started")
        // what the page does through the bridge "SMA" once it is ready
        val bridge = shadowOf(activity.browser).getJavascriptInterface("SMA") as SMAScriptBridge
        bridge.pageReady("/page/index")
        show(activity, "pageReady /page/index")
        bridge.pageReady("/page/main")
        show(activity, "pageReady /page/main")
    }

    @Test
    fun adPlacementExample() {
        // the ads that the TNK stand-in holds for the placement
        AdRepository.addAd("main_list", AdListVo("ad-1", "Puzzle Quest"))
        AdRepository.addAd("main_list", AdListVo("ad-2", "Word Garden"))
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()

        // Registered before the AdPlacementView is built and loads, so main_list is laid out as
        // plain rows in a PlacementViewLayout.
        TnkAdConfig.getLayoutConfig().placementAdConfig.placementLayout["main_list"] =
            TnkAdLayoutConfig.TnkPlacementAdListLayout(ITnkOffAdItem.Plain::class, PlacementViewLayout::class)
        val adView = AdPlacementView(activity)
        activity.setContentView(adView)
        adView.loadAdList("main_list")

        val deadline = System.currentTimeMillis() + 5000
        // Waits at most 5 seconds until the view has created its layout, draining the main looper
        // so the load's Main work can run.
        while (adView.placementViewLayout == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            idle()
        }
        // The cast holds for Plain items, whose views are TextViews here.
        println("[main_list] rows: " + adView.adListViewItem.map { (it.view as TextView).text })
        // Clicking the first row joins ad-1, so the second print lists only the other ad.
        adView.adListViewItem[0].view.performClick()
        idle()
        println("[main_list] after a click on the first: " + adView.adListViewItem.map { (it.view as TextView).text })
    }
}
