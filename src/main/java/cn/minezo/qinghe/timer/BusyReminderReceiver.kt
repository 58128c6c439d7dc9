package cn.minezo.qinghe.timer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BusyReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val app = context.applicationContext as TimerApplication
        try {
            synchronized(app.store) {
                val now = System.currentTimeMillis()
                val current = app.store.state.value
                if (current.isOffDuty(now) || intent.action != BusyReminders.FIRE) return
                val at = intent.getLongExtra("at", -1)
                // A stale alarm is dropped; an early one (inexact alarms) is re-armed for its time.
                if (current.busyReminder.nextAt != at) return
                if (now < at) {
                    app.busyReminders.schedule(current.busyReminder)
                    return
                }
                app.busyReminders.deliver(at, now)
            }
        } catch (_: Exception) {
            app.runtimeError.value = "忙时提醒未能更新，请打开喝水设置检查。"
        }
    }
}
