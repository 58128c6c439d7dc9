/*
 * Models one timed procedure as an immutable serializable record that moves from PREPARE to
 * RUNNING, then to AFTER_PHOTO or FINISHED, with each transition returning a copy. Elapsed time
 * comes from the monotonic clock while the boot id matches, and from wall time otherwise;
 * rebaseAfterBoot re-anchors both start values. Reminders are derived from the phase and settings,
 * and pending and due filter them by handled ids and remaining time. start requires the BEFORE
 * photo to be taken or skipped first.
 */
package cn.minezo.qinghe.timer

import kotlin.math.abs
import kotlinx.serialization.Serializable

@Serializable
data class ProcedureTimer(
    val id: String = newId(),
    val label: String,
    val needles: Int? = null,
    val sites: String,
    val settings: TimerSettings = TimerSettings(),
    val createdAt: Long,
    val phase: Phase = Phase.PREPARE,
    val startedWall: Long = 0,
    val startedElapsed: Long = 0,
    val boot: Int = -1,
    val finishedAt: Long? = null,
    val photos: List<TimerPhoto> = emptyList(),
    val skippedPhotos: Set<PhotoMoment> = emptySet(),
    val handled: Map<String, Long> = emptyMap(),
    val muted: Set<String> = emptySet(),
    val lastAlerts: Map<String, Long> = emptyMap(),
    val extensionMillis: Long = 0,
    val siteNeedles: List<SiteNeedles>? = null
) {
    /**
     * Extensions accumulate in extensionMillis on top of the configured minutes, so every
     * remaining-time calculation sees the extended length.
     */
    val duration: Long get() = settings.minutes * MINUTE + extensionMillis
    val active: Boolean get() = phase !in listOf(Phase.FINISHED, Phase.CANCELLED)
    val inHistory: Boolean get() = phase in listOf(Phase.AFTER_PHOTO, Phase.FINISHED, Phase.CANCELLED)
    /**
     * Once the timer is overdue, remaining is negative, so this returns a wall time in the past.
     */
    fun removalAt(clock: ClockReading) = clock.wall + remaining(clock)
    /**
     * Keys already stored in handled, muted or lastAlerts stay listed after the manipulation mode
     * changes; distinct removes overlap with the computed ones.
     */
    fun alarmKeys() = (
        legacyManipulationOffsets().map { "manipulate-$it" } +
            (handled.keys + muted + lastAlerts.keys).filter { it.startsWith("manipulate-") } +
            listOf("remove", "inserted-photo", "after-photo")
        ).distinct()

    /**
     * Monotonic time is used only for the same boot and when elapsed has not gone backwards;
     * otherwise the wall difference is clamped so a clock set back yields 0.
     */
    fun passed(clock: ClockReading) = if (boot == clock.boot && clock.elapsed >= startedElapsed) {
        clock.elapsed - startedElapsed
    } else {
        (clock.wall - startedWall).coerceAtLeast(0)
    }

    fun remaining(clock: ClockReading) = duration - passed(clock)
    fun hasPhoto(moment: PhotoMoment) = photos.any { it.moment == moment }
    fun withoutPhotos(ids: Set<String>) = copy(photos = photos.filterNot { it.id in ids })
    fun photoSatisfied(moment: PhotoMoment) = hasPhoto(moment) || moment in skippedPhotos

    private fun legacyManipulationOffsets(): List<Long> = when (settings.manipulation) {
        ManipulationMode.NONE -> emptyList()
        ManipulationMode.MIDPOINT -> listOf(duration / 2)
        ManipulationMode.REPEAT -> {
            // The interval is clamped to at least one minute so the sequence always advances.
            val interval = settings.intervalMinutes.coerceAtLeast(1) * MINUTE
            // Example: a 10-minute interval with a 35-minute duration gives offsets 10, 20 and 30;
            // an offset equal to the duration is excluded.
            generateSequence(interval) { it + interval }.takeWhile { it < duration }.toList()
        }
    }

    fun reminders(): List<ProcedureReminder> = when (phase) {
        Phase.RUNNING -> buildList {
            add(ProcedureReminder("remove", "起针", duration))
            if (settings.photographAfterInsertion && !photoSatisfied(PhotoMoment.INSERTED)) add(ProcedureReminder("inserted-photo", "拍进针后照片", MINUTE))
        }
        Phase.AFTER_PHOTO -> listOf(ProcedureReminder("after-photo", "拍起针后照片", MINUTE))
        else -> emptyList()
    }

    /**
     * In AFTER_PHOTO the offset counts from finishedAt on the wall clock; if finishedAt is null,
     * the result equals the offset.
     */
    fun reminderRemaining(event: ProcedureReminder, clock: ClockReading) = if (phase == Phase.AFTER_PHOTO) {
        ((finishedAt ?: clock.wall) + event.offset) - clock.wall
    } else {
        event.offset - passed(clock)
    }

    fun pending(clock: ClockReading) = reminders().filter {
        // While RUNNING with no time left, only "remove" stays pending, so an unhandled
        // inserted-photo reminder drops out.
        it.id !in handled && (phase != Phase.RUNNING || remaining(clock) > 0 || it.id == "remove")
    }

    fun due(clock: ClockReading) = pending(clock).filter { reminderRemaining(it, clock) <= 0 }

    fun start(clock: ClockReading): ProcedureTimer {
        check(phase == Phase.PREPARE && photoSatisfied(PhotoMoment.BEFORE)) { "请先拍针前照，或明确跳过这次拍照" }
        return copy(phase = Phase.RUNNING, startedWall = clock.wall, startedElapsed = clock.elapsed, boot = clock.boot)
    }

    fun startAfterBeforePhoto(moment: PhotoMoment, clock: ClockReading) = if (phase == Phase.PREPARE && moment == PhotoMoment.BEFORE) start(clock) else this

    fun extend(minutes: Int, clock: ClockReading): ProcedureTimer {
        check(phase == Phase.RUNNING) { "只有正在计时或待起针的记录可以延时" }
        require(minutes in timerMinuteRange) { "请输入 1～999 的整数分钟" }
        // Overtime is added back first: 3 minutes overdue plus a 10-minute extension adds 13
        // minutes, leaving exactly 10 remaining. Clearing "remove" lets that alarm fire again.
        val overtime = (-remaining(clock)).coerceAtLeast(0)
        return copy(
            extensionMillis = extensionMillis + overtime + minutes * MINUTE,
            handled = handled - "remove",
            muted = muted - "remove",
            lastAlerts = lastAlerts - "remove"
        )
    }

    fun completeRemoval(clock: ClockReading): ProcedureTimer {
        check(phase == Phase.RUNNING) { "当前不在留针计时中" }
        return copy(
            phase = if (settings.photographAfterRemoval) Phase.AFTER_PHOTO else Phase.FINISHED,
            finishedAt = clock.wall,
            muted = emptySet()
        )
    }

    fun savePhoto(photo: TimerPhoto): ProcedureTimer {
        val next = copy(photos = photos + photo)
        // Only an AFTER photo during AFTER_PHOTO finishes the record; any other photo is just
        // appended.
        return if (phase == Phase.AFTER_PHOTO && photo.moment == PhotoMoment.AFTER) next.copy(phase = Phase.FINISHED) else next
    }

    fun skipPhoto(moment: PhotoMoment) = copy(
        phase = if (phase == Phase.AFTER_PHOTO && moment == PhotoMoment.AFTER) Phase.FINISHED else phase,
        skippedPhotos = skippedPhotos + moment
    )

    // 手机重启导致 elapsedRealtime 归零时按墙钟校正起点
    fun rebaseAfterBoot(clock: ClockReading): ProcedureTimer {
        if (phase != Phase.RUNNING) return this
        if (boot != clock.boot) {
            val wallPassed = (clock.wall - startedWall).coerceAtLeast(0)
            // startedElapsed is chosen so that the new elapsed minus it equals the wall-based time
            // passed; it may be negative.
            return copy(startedElapsed = clock.elapsed - wallPassed, boot = clock.boot)
        }
        // 系统时间被修正后重新锚定墙钟，仍使用单调时钟判断当前重启后的流逝
        val wallAnchor = clock.wall - passed(clock)
        // wallAnchor is the start wall time implied by monotonic progress; a drift of 2 seconds or
        // less leaves the record unchanged.
        return if (abs(wallAnchor - startedWall) > 2_000L) copy(startedWall = wallAnchor) else this
    }
}
