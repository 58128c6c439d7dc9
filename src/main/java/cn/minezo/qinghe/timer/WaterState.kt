/*
 * Holds a water-drinking reminder's whole state as an immutable serializable value: every mutator
 * returns a copy, and most then call planned to recompute nextReminderAt. Entries are grouped by
 * the date string stored with each one, and daily totals are compared against settings.goalMl.
 * dailyGoals pins the goal that applied to each recorded day, so later setting changes leave past
 * days alone. fire turns a due reminder into a fresh notificationToken, and respond accepts only
 * that exact token, then either snoozes or records a cup.
 */
package cn.minezo.qinghe.timer

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class WaterState(
    val settings: WaterSettings = WaterSettings(),
    val entries: List<WaterEntry> = emptyList(),
    val nextReminderAt: Long? = null,
    val notificationToken: String? = null,
    val pausedDate: String? = null,
    val dailyGoals: Map<String, Int> = emptyMap(),
) {
    /**
     * Matches on the stored date string rather than recomputing it from at, and sorts oldest
     * first, so lastOrNull in undo yields the latest cup.
     */
    fun onDate(date: LocalDate): List<WaterEntry> =
        entries.filter { it.date == date.toString() }.sortedBy { it.at }

    fun today(now: Long, zone: ZoneId = ZoneId.systemDefault()): List<WaterEntry> =
        onDate(waterDate(now, zone))

    fun total(now: Long, zone: ZoneId = ZoneId.systemDefault()): Int =
        today(now, zone).sumOf { it.ml }

    fun inReminderHours(now: Long, zone: ZoneId = ZoneId.systemDefault()): Boolean {
        val current = Instant.ofEpochMilli(now).atZone(zone)
        val minute = current.hour * 60 + current.minute
        // The window is half-open: with startMinute 480 and endMinute 1320, 08:00 counts and 22:00
        // does not.
        return settings.startMinute <= minute && minute < settings.endMinute
    }

    /**
     * weekdays holds java.time DayOfWeek values, 1 for Monday through 7 for Sunday.
     */
    fun canRemind(now: Long, zone: ZoneId = ZoneId.systemDefault()): Boolean =
        settings.enabled &&
            waterDate(now, zone).dayOfWeek.value in settings.weekdays &&
            pausedDate != waterDate(now, zone).toString() &&
            inReminderHours(now, zone) &&
            total(now, zone) < settings.goalMl

    // Searches up to a week ahead for the first enabled day whose reminder window is still open.
    fun planned(
        now: Long,
        zone: ZoneId = ZoneId.systemDefault(),
        delay: Long = settings.intervalMinutes * MINUTE,
        skipToday: Boolean = false,
    ): WaterState {
        if (!settings.enabled) {
            return copy(nextReminderAt = null, notificationToken = null)
        }
        val today = waterDate(now, zone)
        // Offsets 0 through 7 cover eight days, so the same weekday next week is still reached
        // when today is skipped.
        for (offset in 0L..7L) {
            val date = today.plusDays(offset)
            if (date.dayOfWeek.value !in settings.weekdays) continue
            // Today is passed over when asked to skip, when today's total already meets the goal,
            // or when today is paused.
            if (offset == 0L && (skipToday || total(now, zone) >= settings.goalMl || pausedDate == today.toString())) continue
            val start = waterBoundary(date, settings.startMinute, zone)
            val end = waterBoundary(date, settings.endMinute, zone)
            // Once the day's window has closed, the search moves on to the next day.
            if (now >= end) continue
            var next = when {
                now < start -> start
                else -> {
                    // An existing reminder is reused if it is still ahead or falls on today, kept
                    // at least one second past now; e.g. a 09:30 reminder checked at 10:00 becomes
                    // 10:00:01. Otherwise the next one is now plus delay.
                    val candidate = nextReminderAt
                        ?.takeIf { it > now || waterDate(it, zone) == today }
                        ?.let { maxOf(it, now + 1_000) }
                        ?: (now + delay)
                    // A candidate at or past the window's end drops to the next allowed day, whose
                    // start then becomes the reminder.
                    if (candidate >= end) continue
                    maxOf(candidate, start)
                }
            }
            // A pausedDate survives only while it names today, so a pause from an earlier day
            // clears itself.
            return copy(
                nextReminderAt = next,
                notificationToken = notificationToken.takeIf { !skipToday },
                pausedDate = pausedDate.takeIf { it == today.toString() },
            )
        }
        return copy(nextReminderAt = null, notificationToken = null)
    }

    /**
     * Every date with entries gets the current goal unless it already has one, and the trailing +
     * dailyGoals lets stored goals override.
     */
    private fun preservedGoals(): Map<String, Int> =
        entries.map { it.date }.distinct().associateWith {
            dailyGoals[it] ?: settings.goalMl
        } + dailyGoals

    fun configure(value: WaterSettings, now: Long, zone: ZoneId = ZoneId.systemDefault()): WaterState {
        // Today's goal takes the new value while past days keep theirs; turning reminders off also
        // clears any pause, and the schedule is rebuilt from scratch.
        val next = value.validated()
        return copy(
            settings = next,
            nextReminderAt = null,
            notificationToken = null,
            pausedDate = pausedDate.takeIf { value.enabled },
            dailyGoals = preservedGoals() + (waterDate(now, zone).toString() to value.goalMl),
        ).planned(now = now, zone = zone)
    }

    fun drink(now: Long, zone: ZoneId = ZoneId.systemDefault(), ml: Int = settings.cupMl): WaterState =
        saveEntry(ml, now, now, null, zone)

    fun saveEntry(
        ml: Int,
        at: Long,
        now: Long,
        id: String? = null,
        zone: ZoneId = ZoneId.systemDefault(),
    ): WaterState {
        require(ml in 10..2000) { "饮水量请输入 10～2000 ml" }
        require(at <= now) { "不能记录未来的饮水时间" }
        val date = waterDate(at, zone)
        // Backfill reaches back 30 days from today, inclusive.
        require(!date.isBefore(waterDate(now, zone).minusDays(30))) { "可以补记最近 30 天的饮水" }
        require(id == null || entries.any { it.id == id }) { "这条记录已删除，请重新打开" }
        val storedId = id ?: UUID.randomUUID().toString()
        val entry = WaterEntry(storedId, at, ml, date.toString())
        val updated = if (id == null) entries + entry else entries.map { if (it.id == id) entry else it }
        // Only a cup that is the newest entry and recorded within a minute restarts the interval
        // timer.
        val isLatest = updated.maxOfOrNull { it.at } == at
        // True when today's total was at or above the goal and the change drops it below, e.g.
        // goal 2000, total 2100, editing a 300 ml cup to 100 gives 1900.
        val crossedBackBelowGoal = total(now, zone) >= settings.goalMl &&
            updated.filter { it.date == waterDate(now, zone).toString() }.sumOf { it.ml } < settings.goalMl
        // && binds tighter than ||, so falling back below the goal resets the timer on its own.
        val resetTimer = isLatest && now - at < MINUTE || crossedBackBelowGoal
        // The entry's date keeps its stored goal, or pins the current one.
        return copy(
            entries = updated,
            nextReminderAt = nextReminderAt.takeUnless { resetTimer },
            notificationToken = null,
            dailyGoals = preservedGoals() + (date.toString() to (dailyGoals[date.toString()] ?: settings.goalMl)),
        ).planned(now = now, zone = zone)
    }

    fun removeEntry(id: String, now: Long, zone: ZoneId = ZoneId.systemDefault()): WaterState {
        require(entries.any { it.id == id }) { "这条记录已删除" }
        val updated = entries.filter { it.id != id }
        val crossedBackBelowGoal = total(now, zone) >= settings.goalMl &&
            updated.filter { it.date == waterDate(now, zone).toString() }.sumOf { it.ml } < settings.goalMl
        return copy(
            entries = updated,
            nextReminderAt = nextReminderAt.takeUnless { crossedBackBelowGoal },
            notificationToken = null,
        ).planned(now = now, zone = zone)
    }

    fun pauseToday(paused: Boolean, now: Long, zone: ZoneId = ZoneId.systemDefault()): WaterState =
        copy(
            nextReminderAt = null,
            notificationToken = null,
            pausedDate = if (paused) waterDate(now, zone).toString() else null,
        ).planned(now = now, zone = zone)

    /**
     * Returns seven days, oldest first, each day using its pinned goal or the current goal.
     */
    fun week(now: Long, zone: ZoneId = ZoneId.systemDefault()): List<WaterDay> =
        (6L downTo 0L).map { minusDays ->
            val date = waterDate(now, zone).minusDays(minusDays)
            val entries = onDate(date)
            WaterDay(date, entries.sumOf { it.ml }, dailyGoals[date.toString()] ?: settings.goalMl, entries.size)
        }

    fun undo(id: String, now: Long, zone: ZoneId = ZoneId.systemDefault()): WaterState {
        // Only today's latest cup can be undone.
        require(today(now, zone).lastOrNull()?.id == id) { "记录已变化，请查看最新一杯后再撤销" }
        return copy(entries = entries.filter { it.id != id }, nextReminderAt = null, notificationToken = null)
            .planned(now = now, zone = zone)
    }

    fun fire(expectedAt: Long, now: Long, zone: ZoneId = ZoneId.systemDefault()): WaterState? {
        // Disabled reminders, stale alarms whose time no longer matches, and early wake-ups return
        // null.
        if (!settings.enabled || nextReminderAt != expectedAt || now < expectedAt) return null
        // A late alarm that fires on a later day clears the reminder without a token and only
        // re-plans.
        val sameDay = waterDate(expectedAt, zone) == waterDate(now, zone)
        val eligible = sameDay && canRemind(now, zone)
        return copy(
            nextReminderAt = null,
            notificationToken = if (eligible) UUID.randomUUID().toString() else null,
        ).planned(now, zone)
    }

    fun respond(token: String, snooze: Boolean, now: Long, zone: ZoneId = ZoneId.systemDefault()): WaterState? {
        if (!settings.enabled || token != notificationToken) return null
        return if (snooze) {
            // Snoozing re-plans with a 10-minute delay instead of the configured interval.
            copy(nextReminderAt = null, notificationToken = null).planned(
                now = now,
                zone = zone,
                delay = 10 * MINUTE,
            )
        } else {
            drink(now, zone)
        }
    }
}
