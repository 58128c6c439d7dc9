/*
 * Serializable water-reminder settings. validated() throws IllegalArgumentException with a
 * user-facing message for the first field out of range, and otherwise returns this same instance
 * unchanged.
 */
package cn.minezo.qinghe.timer

import kotlinx.serialization.Serializable

@Serializable
data class WaterSettings(
    val enabled: Boolean = false,
    val goalMl: Int = 1500,
    val cupMl: Int = 200,
    val intervalMinutes: Int = 60,
    val startMinute: Int = 8 * 60,
    val endMinute: Int = 20 * 60,
    val weekdays: Set<Int> = (1..7).toSet(),
) {
    fun validated(): WaterSettings {
        require(goalMl in 100..10000) { "每日目标请输入 100～10000 ml" }
        require(cupMl in 10..2000) { "每杯容量请输入 10～2000 ml" }
        require(intervalMinutes in 15..240) { "提醒间隔请输入 15～240 分钟" }
        // Times are minutes from midnight. The defaults of 480 and 1200 give 08:00–20:00, and
        // endMinute may be 1440 so the window can end at midnight.
        require(startMinute in 0..1439 && endMinute in 1..1440 && startMinute < endMinute) {
            "结束时间需晚于开始时间"
        }
        require(weekdays.isNotEmpty() && weekdays.all { it in 1..7 }) { "请至少选择一个提醒日" }
        return this
    }
}
