/*
 * Owns the water-reminder notification channel, the single reminder alarm and the single
 * notification. Every broadcast targets WaterReminderReceiver with request code 0 and a data URI
 * built from the action. Each action therefore maps to one PendingIntent, and FLAG_UPDATE_CURRENT
 * refreshes its extras on every call. reconcile recomputes the plan under the store's lock, and
 * alert builds a notification whose buttons carry the state's token.
 */
package cn.minezo.qinghe.timer

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build

class WaterReminders(private val context: Context) {
    private val alarms = context.getSystemService(AlarmManager::class.java)
    private val notifications = context.getSystemService(NotificationManager::class.java)

    init {
        notifications.createNotificationChannel(
            NotificationChannel(CHANNEL, "喝水提醒", NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = "个人饮水提醒，可单独设置声音；不影响起针提醒"
                enableVibration(true)
            },
        )
    }

    /**
     * Notifications count as allowed only when they are enabled at app level and the channel's
     * importance is above none. A missing channel yields 0 and so fails the check.
     */
    fun allowed(): Boolean =
        notifications.areNotificationsEnabled() &&
            (notifications.getNotificationChannel(CHANNEL)?.importance ?: 0) > NotificationManager.IMPORTANCE_NONE

    /**
     * PendingIntent matching ignores extras, so cancelling with bare FIRE still removes an alarm
     * that was set with an "at" value.
     */
    private fun operation(action: String, at: Long = 0L, token: String? = null): PendingIntent = PendingIntent.getBroadcast(
        context,
        0,
        Intent(context, WaterReminderReceiver::class.java).setAction(action).setData(Uri.parse("$TAG://$action")).putExtra("at", at).putExtra("token", token),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    /**
     * The tag together with id 1 identifies the one water notification.
     */
    fun cancelNotification() = notifications.cancel(TAG, 1)

    fun schedule(state: WaterState) {
        val at = state.nextReminderAt
        // With reminders off or no next time, both the alarm and any shown notification are
        // removed. Otherwise, setting the same PendingIntent replaces the previous alarm.
        if (!state.settings.enabled || at == null) {
            alarms.cancel(operation(FIRE))
            cancelNotification()
            return
        }
        alarms.schedulePersonalAlarm(at, operation(FIRE, at))
    }

    fun reconcile(store: TimerStore, now: Long = System.currentTimeMillis()) = synchronized(store) {
        val current = store.state.value
        // Off duty, the plan skips the rest of today, so reminders resume on the next day.
        val state = current.water.planned(now, skipToday = current.isOffDuty(now))
        if (state != current.water) store.update { it.copy(water = state) }
        // A notification without a token, or one the state says cannot remind now, is cleared
        // before the alarm is re-armed.
        if (state.notificationToken == null || !state.canRemind(now)) cancelNotification()
        schedule(state)
    }

    fun alert(state: WaterState, now: Long, withBusyReminder: Boolean = false) {
        if (!allowed()) return
        // With a busy reminder merged in, tapping the notification uses BusyReminders' intent.
        // Otherwise it opens TimerActivity.
        val contentIntent = if (withBusyReminder) BusyReminders.openIntent(context, now) else PendingIntent.getActivity(
            context,
            0,
            Intent(context, TimerActivity::class.java).setData(Uri.parse("$TAG://open")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = Notification.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_alarm_notification)
            .setContentTitle(if (withBusyReminder) "给自己留两分钟 🌿" else "歇一歇，喝点水")
            .setContentText(if (withBusyReminder) null else "今日已记录 ${state.total(now)} ml · 喝完后点一下记录")
            .setCategory(Notification.CATEGORY_REMINDER)
            .setContentIntent(contentIntent)
            .setAutoCancel(true)
            .setTimeoutAfter(state.settings.intervalMinutes * MINUTE)
            .addAction(
                Notification.Action.Builder(null, "喝了 ${state.settings.cupMl} ml", operation(DRINK, token = state.notificationToken))
                    .build(),
            )
            .addAction(
                Notification.Action.Builder(null, "10 分钟后提醒", operation(SNOOZE, token = state.notificationToken))
                    .build(),
            )
            .build()
        // Posting with the same tag and id replaces any earlier reminder notification.
        notifications.notify(TAG, 1, notification)
    }

    companion object {
        const val TAG = "qinghe-water"
        const val CHANNEL = "qinghe-water-reminders-v1"
        const val FIRE = "water-fire"
        const val SNOOZE = "water-snooze"
        const val DRINK = "water-drink"
    }
}

/**
 * Falls back to an inexact while-idle alarm when exact alarms are not permitted on Android 12 and
 * later, or when setting an exact alarm throws SecurityException.
 */
fun AlarmManager.schedulePersonalAlarm(at: Long, pending: PendingIntent) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !canScheduleExactAlarms()) {
        setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending)
        return
    }
    try {
        setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending)
    } catch (_: SecurityException) {
        setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending)
    }
}
