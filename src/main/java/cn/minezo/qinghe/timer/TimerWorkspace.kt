/*
 * Holds the whole timer workspace as one immutable, serializable value, so updates are made by
 * copying it with changed fields.
 */
package cn.minezo.qinghe.timer

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization decodes input that lacks any of these
 * keys by filling in that default instead of failing.
 */
@Serializable
data class TimerWorkspace(
    val timers: List<ProcedureTimer> = emptyList(),
    val settings: TimerSettings = TimerSettings(),
    val pendingPhotoDeletes: Set<String> = emptySet(),
    val boardView: BoardView = BoardView.OVERVIEW,
    val pendingAlarmDeletes: Map<String, List<String>> = emptyMap(),
    val updateUrl: String = "",
    val reminderTest: ReminderTestResult? = null,
    val reminderSetup: ReminderSetupProgress = ReminderSetupProgress(),
    val appearance: TimerAppearance = TimerAppearance(),
    val water: WaterState = WaterState(),
    val busyReminder: BusyReminderState = BusyReminderState(),
    val offDutyDate: String? = null,
)
