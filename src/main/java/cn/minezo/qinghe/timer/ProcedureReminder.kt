package cn.minezo.qinghe.timer

/**
 * offset is a Long; its unit is not fixed here.
 */
data class ProcedureReminder(val id: String, val label: String, val offset: Long)
