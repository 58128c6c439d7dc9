package cn.minezo.qinghe.timer

import java.time.LocalDate

/**
 * One day of the week view: the total drunk, that day's goal and the number of entries.
 */
data class WaterDay(val date: LocalDate, val total: Int, val goal: Int, val count: Int)
