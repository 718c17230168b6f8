/*
 * Receives Firebase Cloud Messaging messages and turns them into system notifications that open
 * MainActivity, and stores each new push token in the settings preferences under "push-token". A
 * message can carry both a data payload and a notification payload, and each payload present
 * produces its own notification. Because all of them use notification id 0, the later one replaces
 * the earlier on screen.
 */
package kr.co.sytarel.sma.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import kr.co.sytarel.sma.MainActivity;
import kr.co.sytarel.sma.ext.SMAScriptBridge;
import kr.co.sytarel.sma.ext.SharedPrefHelper;
import kr.co.sytarel.sma.vo.AppMessageVO;

public class SMAFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "SMAFirebaseMessagingService";

    private LocalBroadcastManager broadcaster;

    @Override
    public void onCreate() {
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * 수신한 메시지의 data payload 와 notification payload 를 알림으로 보여줍니다.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a Data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            Log.d(TAG, "AppMessageVO : " + remoteMessage.getData().get("data"));

            // Expects a "data" entry holding AppMessageVO JSON with title and message set, since
            // both are dereferenced without a check.
            AppMessageVO msgVo = SMAScriptBridge.GSON.fromJson(remoteMessage.getData().get("data"), AppMessageVO.class);

            sendNotification(msgVo.getTitle().originOf(), msgVo.getMessage().originOf());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());

            sendNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody());
        }
    }

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);

        // Written asynchronously through apply; readers of "push-token" in PREF_SETTINGS see the
        // newest token.
        SharedPrefHelper.setPref(this, SharedPrefHelper.PREF_SETTINGS, "push-token", token);
    }

    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
    }

    /**
     * Push notification payload 정보를 사용자에게 보여줍니다.
     * @param messageBody FCM message body received.
     */
    private void sendNotification(String title, String messageBody) {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP finishes any activities above an existing MainActivity in its task when the
        // notification is tapped.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 is shared by every notification, and FLAG_ONE_SHOT lets the pending
        // intent fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent, PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The channel id must match the one created below for the notification to show on Android
        // O and later; setAutoCancel removes the notification once it is tapped.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, "default_channel")
                        .setContentTitle(title)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("default_channel",
                    "기본채널",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
}
