package cn.minezo.qinghe.timer

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri

class BusyReminders(private val context: Context) {
    private val alarms = context.getSystemService(AlarmManager::class.java)
    private val notifications = context.getSystemService(NotificationManager::class.java)

    init {
        notifications.createNotificationChannel(
            NotificationChannel(CHANNEL, "忙时小提醒", NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = "打开过 App 的日子，上午和下午各一句轻提醒"
            },
        )
    }

    private fun operation(at: Long = 0L): PendingIntent = PendingIntent.getBroadcast(
        context,
        0,
        Intent(context, BusyReminderReceiver::class.java).setAction(FIRE).setData(Uri.parse("$TAG://$FIRE")).putExtra("at", at),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    fun schedule(state: BusyReminderState) {
        val at = state.nextAt ?: return alarms.cancel(operation())
        alarms.schedulePersonalAlarm(at, operation(at))
    }

    fun cancelNotification() = notifications.cancel(TAG, 1)

    /**
     * Consumes the slot at expectedAt; a water reminder due in the same minute fires too, and the
     * two go out as one notification.
     */
    fun deliver(expectedAt: Long, now: Long) {
        val app = context.applicationContext as TimerApplication
        synchronized(app.store) {
            val current = app.store.state.value
            val next = current.busyReminder.consume(expectedAt, now) ?: return
            app.store.update { it.copy(busyReminder = next) }
            schedule(next)
            val waterAt = current.water.nextReminderAt
            val water = waterAt?.takeIf { it <= now && sameReminderMinute(it, expectedAt) }?.let { current.water.fire(it, now) }
            if (water != null) {
                app.store.update { it.copy(water = water) }
                app.waterReminders.schedule(water)
                if (water.notificationToken != null) {
                    app.waterReminders.alert(water, now, withBusyReminder = true)
                    return
                }
            }
            if (!notifications.areNotificationsEnabled()) return
            notifications.notify(
                TAG, 1, Notification.Builder(context, CHANNEL)
                    .setSmallIcon(R.drawable.ic_alarm_notification)
                    .setContentTitle("给自己留两分钟 🌿")
                    .setCategory(Notification.CATEGORY_REMINDER)
                    .setContentIntent(openIntent(context, now))
                    .setAutoCancel(true)
                    .build(),
            )
        }
    }

    companion object {
        const val TAG = "qinghe-busy"
        const val CHANNEL = "qinghe-busy-reminders-v1"
        const val FIRE = "busy-fire"

        /**
         * Opens the water screen; the day lets the activity show the busy message only that day.
         */
        fun openIntent(context: Context, now: Long): PendingIntent = PendingIntent.getActivity(
            context,
            0,
            Intent(context, TimerActivity::class.java).setData(Uri.parse("$TAG://open")).putExtra("day", waterDate(now).toString())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        fun sameReminderMinute(a: Long, b: Long) = a / MINUTE == b / MINUTE
    }
}
