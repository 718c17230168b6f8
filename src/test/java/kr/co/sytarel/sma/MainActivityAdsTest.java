/*
 * Checks the ad entry points as the page reaches them through the bridge: the TNK offerwall shows
 * its ads or an error toast, an AdMob rewarded video reports its reward or its load error back to
 * the page, and the Tapjoy offerwall opens only after initTapjoyAd.
 */
package kr.co.sytarel.sma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.tapjoy.TJAdUnitActivity;
import com.tnkfactory.ad.off.data.AdListVo;
import com.tnkfactory.ad.off.data.AdRepository;
import com.tnkfactory.offerrer.scene.TnkEmbedActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityAdsTest {
  /**
   * Robolectric only records the intent passed to startActivity, so the helper builds
   * TnkEmbedActivity from that intent itself and drains the main looper so its posted work runs.
   */
  private TnkEmbedActivity openOfferWalls(String apiKey) {
    MainActivity activity = Page.start();
    Page.bridge(activity).openOfferWalls(apiKey);
    Intent started = shadowOf(activity).getNextStartedActivity();
    TnkEmbedActivity offerwall = Robolectric.buildActivity(TnkEmbedActivity.class, started).setup().get();
    Page.idle();
    return offerwall;
  }

  @Test
  public void offerwallShowsItsAdsInContents() {
    AdRepository.addAd("offerwall_test", new AdListVo("ad-9", "Word Game"));
    // The first child of contents is the ad list, whose rows are TextViews.
    ViewGroup list = (ViewGroup) openOfferWalls("tnk-key").getBinding().contents.getChildAt(0);
    List<String> rows = new ArrayList<>();
    for (int i = 0; i < list.getChildCount(); i++) rows.add(((TextView) list.getChildAt(i)).getText().toString());
    // The collected rows are the failure message, so a miss shows what did appear.
    assertTrue(rows.toString(), rows.contains("Word Game"));
  }

  @Test
  public void offerwallWithoutAKeyToastsTheError() {
    openOfferWalls("");
    // The empty key reaches TnkOfferwall.setAppKey as is and ends in this toast.
    assertEquals("error : no app key", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void rewardedVideoReportsItsRewardWithTheCustomData() {
    MainActivity activity = Page.start();
    Page.bridge(activity).openAdMobVideoAd("ca-app-pub-test/1", "user-7");
    Page.idle();
    // Page.response decodes the last javascript: URL the bridge loaded, so this is the data sent
    // under the name openAdMobVideoAd.
    JsonObject data = Page.response(activity, "openAdMobVideoAd").getAsJsonObject();
    assertEquals("rewarded", data.get("progress").getAsString());
    // Type and amount come from the loaded ad's RewardItem, while customData is the value passed
    // to the call.
    assertEquals("reward", data.get("type").getAsString());
    assertEquals(1, data.get("amount").getAsInt());
    assertEquals("user-7", data.get("customData").getAsString());
  }

  @Test
  public void rewardedVideoWithAnEmptyUnitReportsTheLoadError() {
    MainActivity activity = Page.start();
    Page.bridge(activity).openAdMobVideoAd("", "user-7");
    Page.idle();
    JsonObject data = Page.response(activity, "openAdMobVideoAd").getAsJsonObject();
    assertEquals("failed", data.get("progress").getAsString());
    // An empty unit id fails to load, and its LoadAdError code is passed on unchanged.
    assertEquals(1, data.get("code").getAsInt());
  }

  @Test
  public void tapjoyOfferwallShowsOnlyAfterInit() {
    MainActivity activity = Page.start();
    Page.bridge(activity).openTapjoyOfferWalls();
    Page.idle();
    // Without a prior connect no activity is started at all.
    assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

    Page.bridge(activity).initTapjoyAd("sdk-key");
    Page.idle();
    Page.bridge(activity).openTapjoyOfferWalls();
    Page.idle();
    Intent shown = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    // After initTapjoyAd the same call starts TJAdUnitActivity.
    assertEquals(TJAdUnitActivity.class.getName(), shown.getComponent().getClassName());
  }
}
