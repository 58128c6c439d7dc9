package cn.minezo.qinghe.timer

import android.app.Application
import kotlinx.coroutines.flow.MutableStateFlow

class TimerApplication : Application() {
    val store by lazy { TimerStore(filesDir) }
    val alarms by lazy { TimerAlarms(this) }
    val waterReminders by lazy { WaterReminders(this) }
    val busyReminders by lazy { BusyReminders(this) }
    val runtimeError = MutableStateFlow<String?>(null)

    /**
     * Rebases running records after a reboot or clock change and sets every record's alarms
     * again, finishes the deletions left pending, and re-plans the personal reminders. When the
     * app was opened, today counts as opened for the busy reminder.
     */
    fun recover(opened: Boolean = false) {
        store.readError?.let { runtimeError.value = it; return }
        try {
            synchronized(store) {
                val clock = readClock()
                store.update { workspace -> workspace.copy(timers = workspace.timers.map { it.rebaseAfterBoot(clock) }) }
                store.state.value.timers.forEach { alarms.reconcile(it, clock) }
                clearPendingDeletes()
                waterReminders.reconcile(store)
                if (opened) {
                    val now = System.currentTimeMillis()
                    store.update { it.copy(busyReminder = it.busyReminder.opened(now)).applyOffDuty(now) }
                    busyReminders.schedule(store.state.value.busyReminder)
                }
            }
        } catch (error: Exception) {
            runtimeError.value = error.message ?: "提醒未能恢复，请检查本机记录和提醒权限。"
        }
    }

    /**
     * Cancels the alarms of deleted records and deletes removed photo files, keeping what failed
     * for the next try.
     */
    internal fun clearPendingDeletes() = synchronized(store) {
        val current = store.state.value
        val cancelled = current.pendingAlarmDeletes.filter { (id, events) ->
            runCatching { events.forEach { alarms.cancel(id, it) } }.isSuccess
        }.keys
        val deleted = current.pendingPhotoDeletes.filter { id ->
            store.photoFile(id).let { it.delete() || !it.exists() }
        }.toSet()
        store.update {
            it.copy(pendingAlarmDeletes = it.pendingAlarmDeletes - cancelled, pendingPhotoDeletes = it.pendingPhotoDeletes - deleted)
        }
    }
}
