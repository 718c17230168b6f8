/*
 * Every app test reaches the app through these helpers: the bridge object registered as SMA and
 * the last URL the shadowed WebView was asked to load.
 */
package kr.co.sytarel.sma;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.robolectric.Robolectric;

import kr.co.sytarel.sma.ext.SMAScriptBridge;

/**
 * Plays the page for the tests: the app as Robolectric launches it, the bridge that it added, and
 * what the WebView was told to load.
 */
public final class Page {
  private Page() {
  }
  public static MainActivity start() {
    // setup runs onCreate through onResume, so the WebView and the bridge exist when this returns.
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }
  public static SMAScriptBridge bridge(MainActivity activity) {
    // The shadow returns the exact object MainActivity registered, so a test calls bridge methods
    // on the test thread just as the page would.
    return (SMAScriptBridge) shadowOf(activity.getBrowser()).getJavascriptInterface("SMA");
  }
  // runs what was posted to the main looper
  public static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }
  public static String lastUrl(MainActivity activity) {
    return shadowOf(activity.getBrowser()).getLastLoadedUrl();
  }
  // the data of the last BRIDGE.onNativeResponse(name, data), decoded as the page decodes it
  public static JsonElement response(MainActivity activity, String name) {
    String url = lastUrl(activity);
    String head = "javascript:BRIDGE.onNativeResponse('" + name + "', '";
    assertTrue(url, url.startsWith(head) && url.endsWith("');"));
    // Example: for name n the URL is javascript:BRIDGE.onNativeResponse('n', '<data>'); and
    // dropping the head and the last three characters leaves the data, which is URL-decoded, then
    // Base64-decoded as UTF-8, then parsed as JSON.
    String data = URLDecoder.decode(url.substring(head.length(), url.length() - 3), StandardCharsets.UTF_8);
    return JsonParser.parseString(new String(Base64.decode(data, Base64.DEFAULT), StandardCharsets.UTF_8));
  }
}
