/*
 * Receives Firebase Cloud Messaging pushes, copies their data-payload fields into a MessageDetail
 * and shows each one as a notification with a custom layout that opens MainActivity.
 * onMessageReceived fills the MessageDetail, falling back to the notification payload for the
 * body, then hands it to sendNotification. sendNotification first asks ForegroundCheckTask whether
 * the app is in front. If it is, it also broadcasts the body to the app's own package, and in
 * every case it then posts the notification.
 */
package com.bravelix.android

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.util.Log
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.bravelix.android.objects.MessageDetail
import com.bravelix.android.utils.ForegroundCheckTask

import java.util.Random

class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // Check if message contains a data payload.

        if (remoteMessage.data.isNotEmpty()) {
            Log.d("FireBase", "Message data payload: " + remoteMessage.data)
        }

        // Keys missing from the data map leave MessageDetail's defaults in place, so badge stays
        // "0" and body stays empty.
        val messageDetail = MessageDetail()
        try {
            if (remoteMessage.data.containsKey("body")) {
                messageDetail.body = remoteMessage.data["body"].toString()
            }

            if (remoteMessage.data.containsKey("title")) {
                messageDetail.title = remoteMessage.data["title"].toString()
            }

            if (remoteMessage.data.containsKey("sound")) {
                messageDetail.sound = remoteMessage.data["sound"].toString()
            }

            if (remoteMessage.data.containsKey("command")) {
                messageDetail.command = remoteMessage.data["command"].toString()
            }

            if (remoteMessage.data.containsKey("badge")) {
                messageDetail.badge = remoteMessage.data["badge"].toString()
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

        var body: String? = null
        try {
            body = messageDetail.body
        } catch (e: Exception) {
        }

        // Fall back to the notification payload when the data payload has no body
        if (body.isNullOrEmpty()) {
            if (!remoteMessage.notification?.body.isNullOrEmpty()) {
                messageDetail.body = remoteMessage.notification?.body!!
                // The notification title replaces the data title only when it is non-null; for
                // example, data {title: "A"} with a notification that has no title keeps "A".
                messageDetail.title = remoteMessage.notification?.title ?: messageDetail.title
            } else {
                // With no body in either payload, the notification is still posted and shows this
                // placeholder text.
                messageDetail.body = "Parse Error"
            }
        }

        sendNotification(messageDetail)
    }

    private fun sendNotification(messageBody: MessageDetail) {
        var isForeground = false
        try {
            // get() waits for the task's Boolean result; any exception leaves isForeground false,
            // so the broadcast is skipped but the notification is still posted.
            val task = ForegroundCheckTask().execute(this)
            isForeground = task.get()
            println("Is app on: $isForeground")
        } catch (e: Exception) {
            println("Is app on: $isForeground")
            println("Check Foreground Error " + e.message)
        }
        // MainActivity's receiver hands the message on to the open page
        if (isForeground) {
            sendBroadcast(Intent("ShowMessage").setPackage(packageName).putExtra("message", messageBody.body))
        }

        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val appName = getString(R.string.app_name)

        val intent = Intent(this, MainActivity::class.java)

        // NEW_TASK with CLEAR_TASK discards any existing task, so MainActivity starts fresh with
        // the notificationMessage extra.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

        intent.putExtra("notificationMessage", messageBody.body)
        // Request code 0 plus FLAG_UPDATE_CURRENT means every notification shares one
        // PendingIntent, and its extra is overwritten by the latest body.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val channelName = "ANDROID CHANNEL"
        val channelId = "com.cellflare.pushnotification"


        // Creating the channel on every message is allowed, because re-creating an existing
        // channel id keeps the settings the user has changed.
        val notificationChannel = NotificationChannel(
            channelId, channelName,
            NotificationManager.IMPORTANCE_DEFAULT
        )
        notificationChannel.enableLights(true)
        notificationChannel.enableVibration(true)
        notificationChannel.lightColor = Color.GREEN
        notificationChannel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        notificationChannel.setShowBadge(true)

        notificationManager.createNotificationChannel(notificationChannel)

        // Both layouts use the app name as the title, so the parsed title and sound are not shown
        // in the notification.
        val contentView = RemoteViews(packageName, R.layout.custom_push)
        contentView.setTextViewText(R.id.title, appName)
        contentView.setTextViewText(R.id.text, messageBody.body)

        val expandedView = RemoteViews(packageName, R.layout.custom_push_expanded)
        expandedView.setTextViewText(R.id.title, appName)
        expandedView.setTextViewText(R.id.text, messageBody.body)

        val notificationBuilder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.push_icon)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setStyle(NotificationCompat.DecoratedCustomViewStyle())
            .setCustomContentView(contentView)
            .setCustomBigContentView(expandedView)

        // badge must parse as an integer; the default "0" gives a count of 0.
        val notification = notificationBuilder.setNumber(messageBody.badge.toInt())
            .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
            .build()

        notification.flags = notification.flags or Notification.FLAG_AUTO_CANCEL

        // Gets an instance of the NotificationManagerCompat
        val mNotificationManager = NotificationManagerCompat.from(this)


        // A random id makes each push a separate notification instead of replacing the one posted
        // before it.
        val randomNumber = Random().nextInt()

        // Issues the notification.
        mNotificationManager.notify(randomNumber, notification)

    }

    /**
     * Only logs the new registration token and defers to the base class; nothing here sends the
     * token anywhere.
     */
    override fun onNewToken(token: String) {
        println("on New Token: $token")
        super.onNewToken(token)
    }
}
