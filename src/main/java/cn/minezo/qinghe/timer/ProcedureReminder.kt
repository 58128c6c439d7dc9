package cn.minezo.qinghe.timer

/**
 * offset is in milliseconds; ProcedureTimer.reminderRemaining says what it counts from.
 */
data class ProcedureReminder(val id: String, val label: String, val offset: Long)
