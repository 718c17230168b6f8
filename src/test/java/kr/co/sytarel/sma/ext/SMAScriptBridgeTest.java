/*
 * Calls SMAScriptBridge's page-facing methods directly on a started MainActivity and checks what
 * each leaves behind: settings and cookies in SharedPrefHelper's preferences, the window's status
 * bar colour, and what Robolectric's shadows record for toasts, logs and the vibrator. Cookies are
 * stored as GSON JSON of SMAScriptBridge.AppCookie, so bake() plants an aged cookie straight into
 * the preferences and the expiry test reads the record back the same way. No call here waits on
 * the looper.
 */
package kr.co.sytarel.sma.ext;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.os.Vibrator;
import android.util.DisplayMetrics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

import kr.co.sytarel.sma.MainActivity;
import kr.co.sytarel.sma.Page;

@RunWith(RobolectricTestRunner.class)
public class SMAScriptBridgeTest {
  private MainActivity activity;
  private SMAScriptBridge bridge;

  @Before
  public void start() {
    activity = Page.start();
    bridge = Page.bridge(activity);
  }

  @Test
  public void settingsAndCookiesKeepTheirValues() {
    assertEquals("ko", bridge.getSetting("lang", "ko"));
    bridge.setSetting("lang", "en");
    assertEquals("en", bridge.getSetting("lang", "ko"));

    bridge.createAppCookie("token", "abc", 60000);
    assertEquals("abc", bridge.readAppCookie("token", "none", false));
    bridge.eraseAppCookie("token");
    assertEquals("none", bridge.readAppCookie("token", "none", false));
    // An expiry of -1 still reads back right after creation, so a negative value is not treated as
    // already expired.
    bridge.createAppCookie("forever", "xyz", -1);
    assertEquals("xyz", bridge.readAppCookie("forever", "none", false));
  }

  @Test
  public void expiredCookieGivesTheDefaultAndIsErasedWhileResetRestartsTheExpiry() {
    // Baked 5000 ms ago with an expiry of 1000, the cookie is past it: the read gives the default
    // and removes the stored entry.
    bake("old", 1000, 5000);
    assertEquals("none", bridge.readAppCookie("old", "none", false));
    assertNull(SharedPrefHelper.getPref(activity, SharedPrefHelper.PREF_COOKIE, "old", null));

    // Here 4000 ms of 5000 have passed, so the value is returned, and the read with true stores
    // bakedAt anew as the current time.
    bake("kept", 5000, 4000);
    assertEquals("v", bridge.readAppCookie("kept", "none", true));
    SMAScriptBridge.AppCookie stored = SMAScriptBridge.GSON.fromJson(
        SharedPrefHelper.getPref(activity, SharedPrefHelper.PREF_COOKIE, "kept", null), SMAScriptBridge.AppCookie.class);
    assertTrue(System.currentTimeMillis() - stored.bakedAt < 1000);
  }

  // stores a cookie with value "v" as if it had been baked ageMillis ago
  private void bake(String name, long expireAt, long ageMillis) {
    SMAScriptBridge.AppCookie cookie = new SMAScriptBridge.AppCookie(name, "v", expireAt);
    // Moving bakedAt back ages the cookie without waiting.
    cookie.bakedAt -= ageMillis;
    SharedPrefHelper.setPref(activity, SharedPrefHelper.PREF_COOKIE, name, SMAScriptBridge.GSON.toJson(cookie));
  }

  @Test
  public void deviceCallsAnswerFromTheDevice() {
    DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
    assertEquals(metrics.widthPixels + "," + metrics.heightPixels, bridge.getScreenSize());
    // The bounds come back as a Rect's toString text.
    assertTrue(bridge.getVisibleBounds().startsWith("Rect("));
    assertEquals("1.0.0", bridge.getVersion());
    assertEquals("kr.co.sytarel.sma", bridge.getPackageName());

    bridge.showToast("hello", 0);
    assertEquals("hello", ShadowToast.getTextOfLatestToast());
    bridge.callLog("from the page");
    // get(0) assumes this is the first line logged under that tag during the test.
    assertEquals("from the page", ShadowLog.getLogsForTag("SMAScriptBridge").get(0).msg);
  }

  @Test
  public void statusBarTakesTheColourButNotAnEmptyOne() {
    bridge.updateStatusBar("#336699", true);
    assertEquals(Color.parseColor("#336699"), activity.getWindow().getStatusBarColor());
    bridge.updateStatusBar("", false);
    assertEquals(Color.parseColor("#336699"), activity.getWindow().getStatusBarColor());
  }

  @Test
  public void vibrateTakesALengthOrAPatternAndCancels() {
    ShadowVibrator vibrator = shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE));
    bridge.vibrate("300", false);
    assertEquals(300, vibrator.getMilliseconds());

    // A comma list is a pattern. true gives repeat index 0, which loops from the start, and false
    // gives -1, Android's value for no repeat.
    bridge.vibrate("0,100,50,100", true);
    assertArrayEquals(new long[] {0, 100, 50, 100}, vibrator.getPattern());
    assertEquals(0, vibrator.getRepeat());
    bridge.vibrate("0,200", false);
    assertEquals(-1, vibrator.getRepeat());

    bridge.cancelVibrate();
    assertTrue(vibrator.isCancelled());
  }
}
