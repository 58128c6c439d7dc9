/*
 * Handles broadcasts from water-reminder alarms and from the notification's buttons, and does all
 * of its work under the store's lock so that reads and updates of the water state cannot
 * interleave with reconcile. A FIRE broadcast is acted on only when reminders are enabled and its
 * "at" extra equals the stored next reminder time. SNOOZE and DRINK broadcasts carry a
 * notification token, and the state checks that token before anything is saved. Any exception is
 * reported through runtimeError rather than escaping the receiver.
 */
package cn.minezo.qinghe.timer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class WaterReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val app = context.applicationContext as TimerApplication
        try {
            synchronized(app.store) {
                val now = System.currentTimeMillis()
                if (app.store.state.value.isOffDuty(now)) return
                val state = app.store.state.value.water
                when (intent.action) {
                    WaterReminders.FIRE -> {
                        val at = intent.getLongExtra("at", -1)
                        // An alarm whose time no longer matches the stored next reminder is stale
                        // and is dropped, so only the latest scheduled alarm acts.
                        if (!state.settings.enabled || state.nextReminderAt != at) return
                        // If the alarm arrives before its time, the same reminder is re-armed
                        // instead of fired.
                        if (now < at) {
                            app.waterReminders.schedule(state)
                            return
                        }
                        val busyAt = app.store.state.value.busyReminder.nextAt
                        // A due busy reminder in the same minute is delivered first, and that
                        // delivery may change the water state. The re-read below stops here if
                        // this reminder was already handled.
                        if (busyAt != null && busyAt <= now && BusyReminders.sameReminderMinute(busyAt, at)) {
                            try {
                                app.busyReminders.deliver(busyAt, now)
                            } catch (_: Exception) {
                                app.runtimeError.value = "忙时提醒未能合并，请检查喝水页设置。"
                            }
                            if (app.store.state.value.water.nextReminderAt != at) return
                        }
                        val next = state.fire(at, now) ?: return
                        // The new state is saved before the alarm and notification are set, so
                        // that both match the stored state.
                        app.store.update { it.copy(water = next) }
                        app.waterReminders.schedule(next)
                        if (next.notificationToken != null) {
                            app.waterReminders.alert(next, now)
                        } else {
                            app.waterReminders.cancelNotification()
                        }
                    }
                    WaterReminders.SNOOZE, WaterReminders.DRINK -> {
                        val token = intent.getStringExtra("token") ?: return
                        val next = state.respond(token, intent.action == WaterReminders.SNOOZE, now) ?: return
                        app.store.update { it.copy(water = next) }
                        app.waterReminders.cancelNotification()
                        app.waterReminders.schedule(next)
                    }
                }
            }
        } catch (_: Exception) {
            app.runtimeError.value = "喝水提醒未能更新，请打开喝水设置检查。"
        }
    }
}
