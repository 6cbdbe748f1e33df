package io.dcloud.uts.android

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

import uts.sdk.modules.junNotification.showDailyNotification

/**
 * Posts the notification that junNotification scheduled, when its alarm fires. A daily one also
 * sets the next day's alarm from the hour and minute extras.
 */
class AlarmReceiver : BroadcastReceiver() {

    companion object {
        const val CHANNEL_ID = "uts_notification"
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != "UTS_NOTIFICATION_ACTION" && intent.action != "DAILY_REMINDER_ACTION") return

        val notificationId = intent.getIntExtra("notificationId", 0)
        val title = intent.getStringExtra("title") ?: ""
        val content = intent.getStringExtra("content") ?: ""
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android 8+ posts nothing without a channel; creating an existing one again changes nothing.
            notificationManager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "通知", NotificationManager.IMPORTANCE_DEFAULT)
            )
            Notification.Builder(context, CHANNEL_ID)
        } else {
            Notification.Builder(context)
        }
        builder.setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(content)
            .setAutoCancel(true)
        notificationManager.notify(notificationId, builder.build())

        if (intent.action == "DAILY_REMINDER_ACTION") {
            showDailyNotification(notificationId, title, content, intent.getIntExtra("hour", 0), intent.getIntExtra("minute", 0))
        }
    }
}
