/*
 * Extensions on TimerWorkspace that switch off duty on or off for the current water date. Off duty
 * holds only while offDutyDate equals today's waterDate string, so it lapses once the date
 * changes; while it holds, water is replanned skipping today and busyReminder has no next time.
 */
package cn.minezo.qinghe.timer

import java.time.ZoneId

fun TimerWorkspace.isOffDuty(now: Long, zone: ZoneId = ZoneId.systemDefault()): Boolean =
    offDutyDate == waterDate(now, zone).toString()

fun TimerWorkspace.applyOffDuty(now: Long, zone: ZoneId = ZoneId.systemDefault()): TimerWorkspace =
    if (isOffDuty(now, zone)) {
        copy(
            water = water.planned(now, zone, skipToday = true),
            busyReminder = busyReminder.copy(nextAt = null),
        )
    } else this

fun TimerWorkspace.setOffDuty(
    paused: Boolean,
    now: Long,
    zone: ZoneId = ZoneId.systemDefault(),
): TimerWorkspace {
    // Asking for the state already in force returns the workspace unchanged, so nothing gets
    // replanned.
    if (paused == isOffDuty(now, zone)) return this
    return if (paused) {
        copy(offDutyDate = waterDate(now, zone).toString()).applyOffDuty(now, zone)
    } else {
        copy(
            water = water.copy(nextReminderAt = null, notificationToken = null).planned(now, zone),
            busyReminder = busyReminder.opened(now, zone),
            offDutyDate = null,
        )
    }
}
