package cn.minezo.qinghe.timer

import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * The local calendar day of a moment; water totals, pauses and off duty all count by it.
 */
fun waterDate(now: Long, zone: ZoneId = ZoneId.systemDefault()): LocalDate =
    Instant.ofEpochMilli(now).atZone(zone).toLocalDate()

/**
 * Epoch milliseconds of a minute of the day; 1440 is the next midnight.
 */
fun waterBoundary(date: LocalDate, minute: Int, zone: ZoneId = ZoneId.systemDefault()): Long =
    date.plusDays(minute / 1440L).atTime(LocalTime.of(minute % 1440 / 60, minute % 60))
        .atZone(zone).toInstant().toEpochMilli()

fun waterClock(minute: Int): String = "%02d:%02d".format(minute / 60, minute % 60)

fun waterTime(millis: Long): String = local(millis, "HH:mm")

fun localTime(millis: Long): String = local(millis, "HH:mm:ss")

fun timerDateTime(millis: Long): String = local(millis, "yyyy-MM-dd HH:mm")

private fun local(millis: Long, pattern: String): String =
    Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern(pattern))
