/*
 * Tracks a twice-daily reminder as an immutable value, so each method returns an updated copy.
 * opened stamps today's date, and planned sets nextAt to today's morning or afternoon time if it
 * is still ahead and not yet handled. consume accepts a firing only if it matches nextAt and
 * arrives on time, marks that slot handled, then plans again.
 */
package cn.minezo.qinghe.timer

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.serialization.Serializable

/**
 * 忙时轮询提醒运行态。openedDate 记录调用 opened 的日期；
 * 只有在已打开的当天才会安排和消费提醒。
 */
@Serializable
data class BusyReminderState(
    val enabled: Boolean = false,
    val morningMinute: Int = 10 * 60 + 30,
    val afternoonMinute: Int = 15 * 60 + 30,
    val openedDate: String? = null,
    val nextAt: Long? = null,
    private val morningHandledDate: String? = null,
    private val afternoonHandledDate: String? = null,
) {
    fun opened(now: Long, zone: ZoneId = ZoneId.systemDefault()): BusyReminderState {
        // A disabled state comes back unchanged, so openedDate is not stamped.
        if (!enabled) return this
        val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
        return copy(openedDate = today.toString()).planned(now, zone)
    }

    fun configured(
        enabled: Boolean,
        morningMinute: Int,
        afternoonMinute: Int,
        now: Long,
        zone: ZoneId = ZoneId.systemDefault(),
    ): BusyReminderState {
        // Each time must fall in its own half of the day, because consume uses the noon split to
        // tell which slot fired.
        require(morningMinute in 0 until 12 * 60) { "上午提醒请选择 00:00 至 11:59" }
        require(afternoonMinute in 12 * 60 until 24 * 60) { "下午提醒请选择 12:00 至 23:59" }
        return copy(
            enabled = enabled,
            morningMinute = morningMinute,
            afternoonMinute = afternoonMinute,
            nextAt = null,
        ).opened(now, zone)
    }

    fun planned(now: Long, zone: ZoneId = ZoneId.systemDefault()): BusyReminderState {
        val day = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
        val today = day.toString()
        // Dates compare as ISO strings, so a state opened on an earlier day plans nothing until it
        // is opened again.
        if (!enabled || openedDate != today) return copy(nextAt = null)

        val morning = day.atMinute(morningMinute, zone)
        val afternoon = day.atMinute(afternoonMinute, zone)
        // With the defaults at 11:00, the 10:30 slot has passed, so nextAt becomes 15:30 even if
        // the morning slot was never handled. After 15:30 nextAt is null.
        val next = when {
            morningHandledDate != today && morning > now -> morning
            afternoonHandledDate != today && afternoon > now -> afternoon
            else -> null
        }
        return copy(nextAt = next)
    }

    fun consume(
        expectedAt: Long,
        now: Long,
        zone: ZoneId = ZoneId.systemDefault(),
    ): BusyReminderState? {
        // A call that is stale, early or more than 5 * MINUTE late returns null.
        if (!enabled || nextAt != expectedAt || now < expectedAt || now - expectedAt > 5 * MINUTE) return null
        val localNow = Instant.ofEpochMilli(now).atZone(zone)
        val day = localNow.toLocalDate()
        val today = day.toString()
        if (openedDate != today) return null

        val morning = day.atMinute(morningMinute, zone)
        val afternoon = day.atMinute(afternoonMinute, zone)
        val updated = when {
            localNow.hour < 12 && morningHandledDate != today && expectedAt == morning ->
                copy(morningHandledDate = today)
            localNow.hour >= 12 && afternoonHandledDate != today && expectedAt == afternoon ->
                copy(afternoonHandledDate = today)
            else -> return null
        }
        return updated.planned(now, zone)
    }
}

/**
 * Turns a minute of the day into epoch milliseconds in the zone, so 930 becomes 15:30.
 */
private fun LocalDate.atMinute(minute: Int, zone: ZoneId): Long =
    atTime(minute / 60, minute % 60).atZone(zone).toInstant().toEpochMilli()
