package cn.minezo.qinghe.timer

import kotlinx.serialization.Serializable

/**
 * One logged drink; date is the ISO water day of at, kept so a day's entries are found without
 * a zone.
 */
@Serializable
data class WaterEntry(val id: String, val at: Long, val ml: Int, val date: String)
