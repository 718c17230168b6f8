/*
 * Drives MainActivity through the bridge as the page would and checks what results on screen and
 * in the WebView: the start overlay's steps, the back key rules and the delayed clearing of
 * history.
 */
package kr.co.sytarel.sma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import kr.co.sytarel.sma.ext.SMAScriptBridge;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void startShowsItsStepsUntilTheMainPageIsReady() {
    MainActivity activity = Page.start();
    SMAScriptBridge bridge = Page.bridge(activity);
    View overlay = activity.findViewById(R.id.start_overlay);
    // The first load is start_host followed by /page/index, with the test's start_host.
    assertEquals("http://localhost:8080/page/index", Page.lastUrl(activity));

    // pageReady for /page/index moves to step 2 and loads /page/main while the overlay stays up.
    bridge.pageReady("/page/index");
    assertEquals(2, ((ProgressBar) activity.findViewById(R.id.start_progress)).getProgress());
    assertEquals("사용자의 인증정보를 구성하고 있습니다 ...", ((TextView) activity.findViewById(R.id.start_message)).getText().toString());
    assertEquals("http://localhost:8080/page/main", Page.lastUrl(activity));
    assertEquals(View.VISIBLE, overlay.getVisibility());

    // Reaching /page/main completes the start: step 5 and the overlay gone.
    bridge.pageReady("/page/main");
    assertEquals(5, ((ProgressBar) activity.findViewById(R.id.start_progress)).getProgress());
    assertEquals(View.GONE, overlay.getVisibility());
  }

  @Test
  public void anyOtherPageEndsTheStart() {
    MainActivity activity = Page.start();
    // Any other page hides the overlay at once and loads nothing new, so the last URL is still the
    // index page.
    Page.bridge(activity).pageReady("/page/chat");
    assertEquals(View.GONE, activity.findViewById(R.id.start_overlay).getVisibility());
    assertEquals("http://localhost:8080/page/index", Page.lastUrl(activity));
  }

  @Test
  public void backKeyGoesBackInThePageUnlessPrevented() {
    MainActivity activity = Page.start();
    ShadowWebView web = shadowOf(activity.getBrowser());
    web.setCanGoBack(true);
    Page.bridge(activity).preventBackPress(true);
    activity.onBackPressed();
    // Prevented, the back key neither goes back in the page nor finishes the activity.
    assertEquals(0, web.getGoBackInvocations());

    Page.bridge(activity).preventBackPress(false);
    activity.onBackPressed();
    assertEquals(1, web.getGoBackInvocations());
    assertFalse(activity.isFinishing());

    web.setCanGoBack(false);
    activity.onBackPressed();
    // With no history left, the activity's own back handling finishes it.
    assertTrue(activity.isFinishing());
  }

  @Test
  public void clearBrowserHistoryLoadsTheFirstPageThenClearsOnceItFinishes() {
    MainActivity activity = Page.start();
    SMAScriptBridge bridge = Page.bridge(activity);
    ShadowWebView web = shadowOf(activity.getBrowser());
    // The sma.env cookie's activeHost replaces start_host as the host that clearBrowserHistory
    // loads from.
    bridge.createAppCookie("sma.env", "{\"activeHost\":\"http://localhost:9090\"}", 60000);

    bridge.clearBrowserHistory("/page/home");
    assertEquals("http://localhost:9090/page/home", Page.lastUrl(activity));
    // Clearing waits for the page to finish; the next line plays that finish by calling
    // onPageFinished directly.
    assertFalse(web.wasClearHistoryCalled());

    web.getWebViewClient().onPageFinished(activity.getBrowser(), "http://localhost:9090/page/home");
    assertTrue(web.wasClearHistoryCalled());
  }
}
