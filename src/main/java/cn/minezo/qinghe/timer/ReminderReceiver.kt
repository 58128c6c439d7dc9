/*
 * Handles reminder alarm broadcasts keyed by timerId and eventId extras, doing all work while
 * holding a lock on the app store. Test broadcasts only record delivery details on reminderTest.
 * Timer broadcasts cancel alarms that no longer apply, record mutes, reschedule alarms that arrive
 * early, and otherwise stamp the alert time, alert, and reconcile. Exceptions are reported through
 * runtimeError instead of escaping onReceive.
 */
package cn.minezo.qinghe.timer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.PowerManager

class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val timerApp = context.applicationContext as TimerApplication
        val timerId = intent.getStringExtra("timerId") ?: return
        val eventId = intent.getStringExtra("eventId") ?: return
        // 测试提醒单独处理：只记录投递结果，不改动计时器，也不调 reconcile。
        if (timerId == "test") {
            if (intent.action != TimerAlarms.FIRE) return
            try {
                // Locking the store keeps the reminderTest check and the later update together
                // against other code that synchronizes on the same store.
                synchronized(timerApp.store) {
                    val current = timerApp.store.state.value.reminderTest
                        ?: return
                    // An already delivered test is left untouched, so a repeated broadcast changes
                    // nothing.
                    if (current.deliveredAt != null) return
                    val wall = System.currentTimeMillis()
                    // A fire that arrives before scheduledAt is ignored and leaves the test
                    // pending.
                    if (wall < current.scheduledAt) return
                    // A false result is stored as an error message rather than thrown.
                    val notificationPosted = timerApp.alarms.testAlert()
                    val screenOff = !context.getSystemService(PowerManager::class.java).isInteractive
                    timerApp.store.update {
                        it.copy(
                            reminderTest = current.copy(
                                deliveredAt = wall,
                                screenOff = screenOff,
                                error = if (notificationPosted) null else "通知权限或提醒类别已关闭"
                            )
                        )
                    }
                }
            } catch (_: Exception) {
                timerApp.runtimeError.value = "测试提醒执行失败，请检查通知权限后重试。"
            }
            return
        }
        try {
            synchronized(timerApp.store) {
                // An alarm whose timer is no longer in state is cancelled and dropped.
                val current = timerApp.store.state.value.timers.find { it.id == timerId } ?: run {
                    timerApp.alarms.cancel(timerId, eventId)
                    return
                }
                // Events with this prefix never alert here; their alarm is only cancelled.
                if (eventId.startsWith("manipulate-")) {
                    timerApp.alarms.cancel(timerId, eventId)
                    return
                }
                val clock = context.readClock()
                // Adding the event to muted excludes it from the pending lookup below.
                if (intent.action == TimerAlarms.MUTE) {
                    timerApp.store.change(timerId) { it.copy(muted = it.muted + eventId) }
                    timerApp.alarms.cancel(timerId, eventId)
                    return
                }
                if (intent.action != TimerAlarms.FIRE) return
                val reminder =
                    current.pending(clock).find { it.id == eventId && eventId !in current.muted }
                        ?: run {
                            timerApp.alarms.cancel(timerId, eventId)
                            return
                        }
                // The alarm arrived early, so there is no alert; reconcile reschedules from the
                // current timer.
                if (current.reminderRemaining(reminder, clock) > 0L) {
                    timerApp.alarms.reconcile(current, clock)
                    return
                }
                // lastAlerts is written first, and reconcile reads the timer back from the store,
                // so it sees this entry rather than the stale current.
                timerApp.store.change(timerId) { it.copy(lastAlerts = it.lastAlerts + (eventId to clock.wall)) }
                timerApp.alarms.alert(current, reminder)
                timerApp.alarms.reconcile(
                    timerApp.store.state.value.timers.first { it.id == timerId },
                    clock
                )
            }
        } catch (_: Exception) {
            timerApp.runtimeError.value = "提醒未能恢复，请打开计时台检查本机记录和提醒权限。"
        }
    }
}
