/*
 * Feeds push messages to SMAFirebaseMessagingService as the system would: an Intent with the
 * MESSAGING_EVENT action, whose extras the messaging stub turns into a RemoteMessage. It then
 * checks the notification posted under id 0. A data message carries Base64 UTF-8 texts inside a
 * JSON data string, while a notification payload carries a plain gcm.notification title and body.
 * The token tests check that a token from onNewToken, or one fetched when none is stored, reaches
 * the page through BRIDGE.onCompletePushToken.
 */
package kr.co.sytarel.sma.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kr.co.sytarel.sma.MainActivity;
import kr.co.sytarel.sma.Page;
import kr.co.sytarel.sma.ext.SharedPrefHelper;

@RunWith(RobolectricTestRunner.class)
public class SMAFirebaseMessagingServiceTest {
  // delivers a message the way the system starts the service, with no MainActivity
  private Notification deliver(Bundle message) {
    Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").putExtras(message);
    // startCommand runs the stub's onStartCommand, which hands the extras to onMessageReceived and
    // then stops the service.
    Robolectric.buildService(SMAFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    Context context = RuntimeEnvironment.getApplication();
    // Reading id 0 relies on the service posting under that id; any other id gives null here.
    return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
  }

  private static String base64(String text) {
    // NO_WRAP keeps the encoding on one line, so it can sit inside a JSON string literal.
    return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
  }

  @Test
  public void dataMessageBecomesANotificationWithTheDecodedTexts() {
    Bundle message = new Bundle();
    message.putString("from", "sender");
    message.putString("data", "{\"title\":\"" + base64("새 메시지") + "\",\"message\":\"" + base64("안녕하세요") + "\"}");
    Notification notification = deliver(message);
    assertEquals("새 메시지", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals("안녕하세요", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertEquals("default_channel", notification.getChannelId());
    Intent open = shadowOf(notification.contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
  }

  @Test
  public void notificationPayloadBecomesANotification() {
    Bundle message = new Bundle();
    // The stub's getData drops gcm. keys, so this message has only a notification and no data.
    message.putString("gcm.notification.title", "Title");
    message.putString("gcm.notification.body", "Body");
    Notification notification = deliver(message);
    assertEquals("Title", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals("Body", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
  }

  @Test
  public void newTokenIsStoredAndHandedToThePage() {
    Robolectric.setupService(SMAFirebaseMessagingService.class).onNewToken("token-1");
    MainActivity activity = Page.start();
    Page.bridge(activity).getPushToken();
    // No idle is needed here, because the stored token is answered within the call.
    assertEquals("javascript:BRIDGE.onCompletePushToken('token-1');", Page.lastUrl(activity));
  }

  @Test
  public void withoutAStoredTokenThePageGetsANewOneThatIsStored() {
    MainActivity activity = Page.start();
    Page.bridge(activity).getPushToken();
    Page.idle();
    String token = SharedPrefHelper.getPref(activity, SharedPrefHelper.PREF_SETTINGS, "push-token", "");
    // The stub's token is a UUID without its four hyphens, which makes 32 characters.
    assertTrue(token.length() > 0);
    assertEquals("javascript:BRIDGE.onCompletePushToken('" + token + "');", Page.lastUrl(activity));
  }
}
