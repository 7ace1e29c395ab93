/*
 * Handles the daily reminder broadcast. When the stored Notify switch is on, it posts a
 * notification that opens MainActivity. In either case it moves the stored reminder time on by one
 * day and hands that time to NotifyUtil.start. The Notify preferences object is read for mode and
 * time, and written back with the new time, so each alarm's successor is derived from the stored
 * value.
 */
package com.fenvolio.app.vivid.notify

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.support.v4.app.NotificationCompat
import com.fenvolio.app.vivid.R
import com.fenvolio.app.vivid.data.NotifyDate
import com.fenvolio.app.vivid.repository.Preferences
import com.fenvolio.app.vivid.ui.activity.MainActivity

/**
 * Shows the daily reminder when the reminder switch is on, and schedules the next day's one.
 */
class NotifyBroadcastReceiver : BroadcastReceiver() {
    /**
     * The intent is never read, so every delivery to this receiver has the same effect.
     */
    override fun onReceive(context: Context, intent: Intent?) {
        val notify = Preferences.prefObject.Notify()
        if (notify.mode) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                manager.createNotificationChannel(NotificationChannel(CHANNEL_ID,
                        context.getString(R.string.notify_mode), NotificationManager.IMPORTANCE_DEFAULT))
            }
            // Request code 0 with FLAG_UPDATE_CURRENT makes every reminder share one
            // PendingIntent, which is refreshed rather than added.
            val open = PendingIntent.getActivity(context, 0, Intent(context, MainActivity::class.java),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            val notification = NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.ic_popup_reminder)
                    .setContentTitle(context.getString(R.string.notify_title))
                    .setContentText(context.getString(R.string.notify_text))
                    .setContentIntent(open)
                    .setAutoCancel(true)
                    .build()
            // The fixed id replaces an unread earlier reminder instead of stacking a second one.
            manager.notify(NOTIFICATION_ID, notification)
        }

        // This runs even when the switch is off, so an alarm is still scheduled if reminders are
        // turned back on.
        val nextTime = NotifyDate(notify.time).getNextDay()
        notify.time = nextTime
        NotifyUtil.start(context, nextTime)
    }

    companion object {
        const val CHANNEL_ID = "daily_reminder"
        const val NOTIFICATION_ID = 1
    }
}
