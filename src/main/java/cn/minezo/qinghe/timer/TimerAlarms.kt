/*
 * Schedules exact alarm-clock alarms for each timer's reminder events and posts the matching
 * alarm-channel notifications. Every alarm targets ReminderReceiver with a URI built from action,
 * timer id and event, and every notification uses tag "id/event" with id 1, so schedule, cancel,
 * reconcile and alert all address the same event identity. reconcile compares a timer's alarm keys
 * against its pending, unmuted reminders, cancelling stale alarms and rescheduling live ones. The
 * test methods reuse the fixed "test"/"test" identity and record their outcome in the application
 * store.
 */
package cn.minezo.qinghe.timer

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.provider.Settings

class TimerAlarms(private val context: Context) {
    private val manager = context.getSystemService(AlarmManager::class.java)
    private val notifications = context.getSystemService(NotificationManager::class.java)

    init {
        // The channel must exist before alert posts to it; Android keeps a channel's sound and
        // vibration once created, so repeating this call does not change them.
        channel()
    }

    fun channel() {
        val sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
        notifications.createNotificationChannel(
            NotificationChannel(
                CHANNEL, "起针与拍照提醒", NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "按每位患者设置的时间响铃和振动"
                enableVibration(true)
                // Vibration pattern timings in milliseconds: no delay, buzz 500, pause 250, buzz
                // 500.
                vibrationPattern = longArrayOf(0, 500, 250, 500)
                setSound(
                    sound,
                    AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
                )
                lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            })
    }

    /**
     * Before Android 12 exact alarms need no grant.
     */
    fun exactAllowed() = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || manager.canScheduleExactAlarms()
    /**
     * A missing channel counts as importance NONE, so a deleted or user-disabled channel makes
     * this false.
     */
    fun notificationsAllowed() = notifications.areNotificationsEnabled()
            && (notifications.getNotificationChannel(
        CHANNEL
    )?.importance ?: NotificationManager.IMPORTANCE_NONE) > NotificationManager.IMPORTANCE_NONE

    fun ready() = exactAllowed() && notificationsAllowed()

    private fun eventIntent(id: String, event: String, action: String = FIRE) =
        Intent(context, ReminderReceiver::class.java).apply {
            this.action = action
            data = Uri.Builder().scheme("qinghe-timer").authority(action).appendPath(id)
                .appendPath(event).build() // Unique PendingIntent identity per action.
            putExtra("timerId", id)
            putExtra("eventId", event)
        }

    /**
     * The request code is always 0, so distinct alarms rely on the intent's action and data;
     * FLAG_UPDATE_CURRENT refreshes the extras of an existing match.
     */
    private fun operation(id: String, event: String, action: String = FIRE) = PendingIntent.getBroadcast(
        context, 0, eventIntent(id, event, action), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )

    /**
     * The per-timer data URI keeps each timer's open intent distinct; CLEAR_TOP brings a running
     * TimerActivity forward so it receives the intent in onNewIntent.
     */
    private fun open(id: String) = PendingIntent.getActivity(
        context, 0, Intent(context, TimerActivity::class.java).apply {
            data = Uri.parse("qinghe-timer://open/$id")
            putExtra("timerId", id)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )

    fun schedule(id: String, event: String, at: Long) {
        check(exactAllowed()) { "请先允许准时提醒" }
        // An alarm clock fires exactly even in Doze; its show intent opens the timer when the user
        // taps the system alarm indicator.
        manager.setAlarmClock(AlarmManager.AlarmClockInfo(at, open(id)), operation(id, event))
    }

    fun cancel(id: String, event: String) {
        manager.cancel(operation(id, event))
        notifications.cancel("$id/$event", 1)
    }

    // Cancels alarms of events that are no longer pending or are muted, and reschedules the rest.
    fun reconcile(row: ProcedureTimer, now: ClockReading) {
        val active =
            row.pending(now).filterNot { it.id in row.muted }.associateBy(ProcedureReminder::id)
        // Every known alarm key is visited, so keys missing from the active map lose both alarm
        // and notification.
        row.alarmKeys().forEach { event ->
            val definition = active[event]
            if (definition == null) {
                cancel(row.id, event)
                return@forEach
            }
            // Overdue events repeat: photo events every 300,000 ms, others every MINUTE.
            val interval = if (event.endsWith("photo")) 300_000L else MINUTE
            val remaining = row.reminderRemaining(definition, now)
            // An event not yet due should not be showing, so any leftover notification for it is
            // removed.
            if (remaining > 0L) notifications.cancel("${row.id}/$event", 1)
            // schedule would throw without exact-alarm access, so only cancellations happen then.
            if (!exactAllowed()) return@forEach
            // Example for an overdue photo event last alerted at wall 1,000,000 with now
            // 1,100,000: 1,000,000 + 300,000 − 1,100,000 = 200,000, already in [500, 300,000], so
            // the alarm is set for 1,300,000. With no recorded alert it fires after 200 ms.
            val delay = if (remaining > 0L) remaining
            else row.lastAlerts[event]?.let { (it + interval - now.wall).coerceIn(500, interval) }
                ?: 200L
            schedule(row.id, event, now.wall + delay)
        }
    }

    fun test(delay: Long = 10_000) {
        check(ready()) { "请先开启通知和准时提醒" }
        val store = (context.applicationContext as TimerApplication).store
        val due = System.currentTimeMillis() + delay
        // The due time is stored first so the test shows as pending; on a scheduling failure the
        // same entry gains an error message and the exception is rethrown.
        store.update { it.copy(reminderTest = ReminderTestResult(due)) }
        notifications.cancel("test/test", 1)
        try {
            schedule("test", "test", due)
        } catch (error: Exception) {
            store.update {
                it.copy(
                    reminderTest = it.reminderTest?.copy(
                        error = "系统未能安排测试，请检查准时提醒权限"
                    )
                )
            }
            throw error
        }
    }

    fun dismissTest() = cancel("test", "test")

    fun alert(row: ProcedureTimer, event: ProcedureReminder) {
        // Events with this prefix never notify; their alarm is cancelled instead.
        if (event.id.startsWith("manipulate-")) {
            cancel(row.id, event.id)
            return
        }
        if (!notificationsAllowed()) return
        val photo = event.id.endsWith("photo")
        val title = "${row.label} · ${event.label}提醒"
        val content = when (event.id) {
            "remove" -> "留针时间已到，请起针并完成现场检查。${row.recordedNeedles?.let { "记录 $it 针。" }
                ?: ""}${row.siteDescription()}"

            "after-photo", "inserted-photo" -> "补拍本次照片。${row.siteDescription()}"
            else -> row.siteSummary.ifBlank { "点击查看本次记录" }
        }
        // Shown on the lock screen instead of the private notification, hiding patient details.
        val publicVersion =
            Notification.Builder(context, CHANNEL).setSmallIcon(R.drawable.ic_alarm_notification)
                .setContentTitle("清和针灸计时").setContentText("有一项${event.label}待处理").build()
        val notification = Notification.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_alarm_notification).setContentTitle(title)
            .setContentText(content).setStyle(Notification.BigTextStyle().bigText(content))
            .setCategory(if (photo) Notification.CATEGORY_REMINDER else Notification.CATEGORY_ALARM)
            .setVisibility(Notification.VISIBILITY_PRIVATE).setPublicVersion(publicVersion)
            .setContentIntent(open(row.id)).setAutoCancel(false).setOngoing(true)
            .addAction(
                Notification.Action.Builder(
                    null,
                    "查看处理",
                    open(row.id)
                ).build()
            )
            .addAction(
                Notification.Action.Builder(
                    null,
                    "静音此项",
                    operation(row.id, event.id, MUTE)
                ).build()
            )
            .build().apply {
                // Insistent notifications repeat their sound until dismissed; photo reminders are
                // left non-insistent.
                if (!photo) flags = flags or Notification.FLAG_INSISTENT
            }
        notifications.notify("${row.id}/${event.id}", 1, notification)
    }

    /**
     * Returns false without posting when notifications are blocked; otherwise the test
     * notification cancels on tap or after 5 × MINUTE.
     */
    fun testAlert(): Boolean {
        if (!notificationsAllowed()) return false
        notifications.notify(
            "test/test", 1, Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_alarm_notification).setContentTitle("清和提醒测试")
                .setContentText("请确认是否听到铃声或感到振动，再返回 App 完成检查。")
                .setCategory(Notification.CATEGORY_ALARM).setContentIntent(open("test"))
                .setAutoCancel(true).setTimeoutAfter(5 * MINUTE)
                .build()
        )
        return true
    }

    companion object {
        /**
         * Changing this id creates a new channel with fresh settings, since an existing channel's
         * sound and vibration cannot be changed.
         */
        const val CHANNEL = "qinghe-needle-reminders-v1"
        const val FIRE = "fire"
        const val MUTE = "mute"
    }
}

/**
 * Takes one snapshot of wall time, elapsed time since boot and the boot count, which is -1 when
 * the setting cannot be read.
 */
fun Context.readClock() = ClockReading(
    System.currentTimeMillis(),
    SystemClock.elapsedRealtime(),
    Settings.Global.getInt(contentResolver, Settings.Global.BOOT_COUNT, -1)
)
