package cn.minezo.qinghe.timer

/**
 * A stored photo together with the record it belongs to.
 */
data class ExportPhoto(val record: ProcedureTimer, val photo: TimerPhoto)
