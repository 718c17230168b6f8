/*
 * Runs the placement flow end to end under Robolectric: two ads are put into AdRepository for
 * test_list, an AdPlacementView loads them into a PlacementViewLayout, and each click on the first
 * row joins that ad and removes it until the view hides itself.
 */
package com.tnkfactory.ad.basic

import android.os.Looper
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.tnkfactory.ad.TnkAdConfig
import com.tnkfactory.ad.TnkAdLayoutConfig
import com.tnkfactory.ad.off.data.AdListVo
import com.tnkfactory.ad.off.data.AdRepository
import com.tnkfactory.ad.style.ITnkOffAdItem
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdPlacementViewTest {
    /**
     * Runs whatever was posted to the main looper, including work the view hands to Main.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun placementShowsItsAdsAndDropsEachJoinedOneUntilNoneRemain() {
        // Registered before loadAdList so the view builds plain items inside a
        // PlacementViewLayout.
        TnkAdConfig.getLayoutConfig().placementAdConfig.placementLayout["test_list"] =
            TnkAdLayoutConfig.TnkPlacementAdListLayout(ITnkOffAdItem.Plain::class, PlacementViewLayout::class)
        AdRepository.addAd("test_list", AdListVo("ad-1", "Puzzle"))
        AdRepository.addAd("test_list", AdListVo("ad-2", "Quiz"))
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val view = AdPlacementView(activity)
        activity.setContentView(view)

        view.loadAdList("test_list")
        val deadline = System.currentTimeMillis() + 5000
        // The load is asynchronous; the loop sleeps and drains the main looper until both items
        // appear or 5 seconds pass, so a stalled load fails the assertions below instead of
        // blocking the run.
        while (view.adListViewItem.size < 2 && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            idle()
        }
        val layout = view.placementViewLayout!!
        assertEquals("test_list", view.pubInfo.placementId)
        assertEquals(listOf("Puzzle", "Quiz"), view.adListViewItem.map { it.adItem.appName })
        // spanCount defaults to 1, so each ad is its own row.
        assertEquals(2, layout.childCount)

        view.adListViewItem[0].view.performClick()
        idle()
        assertEquals(listOf("Quiz"), view.adListViewItem.map { it.adItem.appName })
        assertEquals(1, layout.childCount)
        assertEquals(View.VISIBLE, view.visibility)

        view.adListViewItem[0].view.performClick()
        idle()
        // Once the last ad is joined the view is hidden rather than left empty.
        assertEquals(View.GONE, view.visibility)
    }
}
