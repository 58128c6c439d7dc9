package cn.minezo.qinghe.timer

/**
 * One reading of the wall clock, the realtime since boot and the boot count (see readClock).
 */
data class ClockReading(val wall: Long, val elapsed: Long, val boot: Int)
