/*
 * Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging): FCM needs Google's
 * servers. Only the members that the app calls: the service that hears messages, the message
 * built from what FCM delivers (a Bundle), and a registration token as a play-services Task.
 */
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

/**
 * getToken gives a new token on every call, in an already-completed Task. FCM keeps one token per
 * app instance until it changes, and completes the Task once its servers answer.
 */
class FirebaseMessaging private constructor() {
    /** Issues a fresh registration token. */
    fun getToken(): Task<String> = Tasks.forResult(UUID.randomUUID().toString().replace("-", ""))

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance() = instance
    }
}

/** Hears the messages that the system hands on with the action com.google.firebase.MESSAGING_EVENT. */
abstract class FirebaseMessagingService : Service() {
    open fun onMessageReceived(remoteMessage: RemoteMessage) {}

    open fun onNewToken(token: String) {}

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == "com.google.firebase.MESSAGING_EVENT") {
            onMessageReceived(RemoteMessage(intent.extras ?: Bundle()))
        }
        stopSelf(startId)
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null
}

/**
 * A message as FCM delivers it: "from", the notification's "gcm.notification.title" and
 * "gcm.notification.body", and every other string as data.
 */
class RemoteMessage(private val bundle: Bundle) {
    class Notification internal constructor(val title: String?, val body: String?)

    fun getFrom(): String? = bundle.getString("from")

    fun getData(): Map<String, String> = bundle.keySet()
        .filter { it != "from" && !it.startsWith("gcm.") && !it.startsWith("google.") }
        .mapNotNull { key -> bundle.getString(key)?.let { key to it } }
        .toMap()

    fun getNotification(): Notification? {
        val title = bundle.getString("gcm.notification.title")
        val body = bundle.getString("gcm.notification.body")
        return if (title == null && body == null) null else Notification(title, body)
    }
}
