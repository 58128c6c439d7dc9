/*
 * Checks the pure planning rules of WaterState, BusyReminderState and TimerWorkspace without
 * Android, in UTC, starting from a fixed Monday. The water settings set a 1000 ml goal with 200 ml
 * cups. From the assertions, default planning starts at 08:00, spaces reminders an hour apart and
 * stops at 20:00. Each call takes the current time and zone and returns a new state, or null when
 * the request does not match the state.
 */
package cn.minezo.qinghe.timer

import java.time.LocalDate
import java.time.ZoneOffset
import org.junit.Assert.*
import org.junit.Test

class WaterRulesTest {
    /**
     * In UTC a local date and time map to epoch millis with no offset and no daylight-saving
     * shift.
     */
    private val zone = ZoneOffset.UTC
    /**
     * 14 December 2026 falls on a Monday.
     */
    private val monday = LocalDate.of(2026, 12, 14)
    private val tuesday = monday.plusDays(1)
    private val water = WaterState(WaterSettings(enabled = true, goalMl = 1000, cupMl = 200))

    private fun at(date: LocalDate, hour: Int, minute: Int = 0) = date.atTime(hour, minute).toInstant(zone).toEpochMilli()

    @Test
    fun planningKeepsToTheWindowTheWeekdaysTheGoalAndThePause() {
        // Before the window opens, the first reminder is the 08:00 start on the same day.
        assertEquals(at(monday, 8), water.planned(at(monday, 6), zone).nextReminderAt)
        // Inside the window, the next reminder falls one hour after now.
        assertEquals(at(monday, 11), water.planned(at(monday, 10), zone).nextReminderAt)
        // No room for another interval before 20:00: the next day's start.
        assertEquals(at(tuesday, 8), water.planned(at(monday, 19, 30), zone).nextReminderAt)
        // Weekday 3 means Wednesday here, two days after this Monday, so planning from Monday
        // skips to Wednesday 08:00.
        val wednesdays = water.copy(settings = water.settings.copy(weekdays = setOf(3)))
        assertEquals(at(monday.plusDays(2), 8), wednesdays.planned(at(monday, 10), zone).nextReminderAt)
        // One 1000 ml entry meets the goal, so no reminder is left today.
        assertEquals(at(tuesday, 8), water.saveEntry(1000, at(monday, 9), at(monday, 10), zone = zone).nextReminderAt)
        val paused = water.pauseToday(true, at(monday, 10), zone)
        assertEquals(at(tuesday, 8), paused.nextReminderAt)
        // Lifting the pause at 10:00 plans again from now, giving 11:00.
        assertEquals(at(monday, 11), paused.pauseToday(false, at(monday, 10), zone).nextReminderAt)
    }

    @Test
    fun fireAndRespondTakeOnlyTheCurrentAlarmAndTokenOnce() {
        val due = at(monday, 11)
        val planned = water.planned(at(monday, 10), zone)
        // fire takes the alarm time and then now. An alarm time that is not the planned one is
        // rejected.
        assertNull(planned.fire(due - 60_000, due, zone))
        // Now before the due time is also rejected.
        assertNull(planned.fire(due, due - 1, zone))
        // The same alarm going off on Tuesday still returns a state, but with no token, so no
        // notification is shown.
        assertNull(planned.fire(due, at(tuesday, 9), zone)!!.notificationToken)
        val fired = planned.fire(due, due + 5_000, zone)!!
        val token = fired.notificationToken!!
        // The next reminder counts one hour from the actual firing time, 5 s after due, not from
        // the due time.
        assertEquals(due + 5_000 + 60 * 60_000, fired.nextReminderAt)

        // A token that does not match yields null.
        assertNull(fired.respond("other", snooze = true, now = due + 10_000, zone = zone))
        val snoozed = fired.respond(token, snooze = true, now = due + 10_000, zone = zone)!!
        assertEquals(due + 10_000 + 10 * 60_000, snoozed.nextReminderAt)
        // A snooze spends the token, so a second answer to the same notification is refused.
        assertNull(snoozed.respond(token, snooze = false, now = due + 20_000, zone = zone))
        // Drinking from the fired state logs one cup of 200 ml and clears the token.
        val drunk = fired.respond(token, snooze = false, now = due + 10_000, zone = zone)!!
        assertEquals(listOf(200), drunk.entries.map { it.ml })
        assertNull(drunk.notificationToken)
    }

    @Test
    fun saveEntryKeepsToItsLimits() {
        val now = at(monday, 10)
        fun refused(block: () -> Unit) = assertThrows(IllegalArgumentException::class.java, block).message
        // 9 ml is one below the 10 ml minimum.
        assertEquals("饮水量请输入 10～2000 ml", refused { water.saveEntry(9, now, now, zone = zone) })
        assertEquals("不能记录未来的饮水时间", refused { water.saveEntry(200, now + 1, now, zone = zone) })
        // 31 days back at 23:00 falls outside the 30-day backfill window, while midnight 30 days
        // back is accepted.
        assertEquals("可以补记最近 30 天的饮水", refused { water.saveEntry(200, at(monday.minusDays(31), 23), now, zone = zone) })
        assertEquals("这条记录已删除，请重新打开", refused { water.saveEntry(200, now, now, "gone", zone) })
        val oldest = water.saveEntry(10, at(monday.minusDays(30), 0), now, zone = zone)
        val entry = oldest.entries.single()
        // Editing by id replaces the amount in place, so the list still has one entry; 2000 is the
        // upper bound.
        assertEquals(listOf(2000), oldest.saveEntry(2000, entry.at, now, entry.id, zone).entries.map { it.ml })
    }

    @Test
    fun busyConsumeTakesItsSlotWithinFiveMinutesOnAnOpenedDayOnly() {
        val opened = BusyReminderState(enabled = true).opened(at(monday, 9), zone)
        val morning = at(monday, 10, 30)
        // The morning slot is 10:30. Consuming it before the slot is refused.
        assertNull(opened.consume(morning, morning - 1, zone))
        // Consuming it 5 min + 1 ms late is refused, while exactly 5 min late is accepted.
        assertNull(opened.consume(morning, morning + 5 * 60_000 + 1, zone))
        // A time that is not the planned slot is refused.
        assertNull(opened.consume(morning + 60_000, morning + 60_000, zone))
        assertEquals(at(monday, 15, 30), opened.consume(morning, morning + 5 * 60_000, zone)!!.nextAt)
        val afternoon = at(monday, 15, 30)
        // Planning from noon gives the 15:30 slot; consuming it leaves no next slot that day.
        assertNull(opened.planned(at(monday, 12), zone).consume(afternoon, afternoon, zone)!!.nextAt)
        val unopened = at(tuesday, 10, 30)
        // The slot falls on Tuesday, but only Monday was opened.
        assertNull(opened.copy(nextAt = unopened).consume(unopened, unopened, zone))
    }

    @Test
    fun offDutyHoldsForTheDayPausesBothAndResumingPlansAgain() {
        val now = at(monday, 10)
        val workspace = TimerWorkspace(water = water.planned(now, zone), busyReminder = BusyReminderState(enabled = true).opened(now, zone))
        val off = workspace.setOffDuty(true, now, zone)
        // The off-duty hold covers only today and ends at Tuesday's midnight.
        assertTrue(off.isOffDuty(now, zone))
        assertFalse(off.isOffDuty(at(tuesday, 0), zone))
        assertEquals(at(tuesday, 8), off.water.nextReminderAt)
        assertNull(off.busyReminder.nextAt)
        // Switching off duty again returns the very same instance, unchanged.
        assertSame(off, off.setOffDuty(true, now + 60_000, zone))
        val back = off.setOffDuty(false, now + 60_000, zone)
        assertNull(back.offDutyDate)
        // Resuming at 10:01 plans water one hour on, and busy goes back to the 10:30 slot.
        assertEquals(now + 60_000 + 60 * 60_000, back.water.nextReminderAt)
        assertEquals(at(monday, 10, 30), back.busyReminder.nextAt)
    }
}
