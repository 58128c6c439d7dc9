/*
 * Holds timer options as a serializable value; decoding fills any absent field with its default.
 */
package cn.minezo.qinghe.timer

import kotlinx.serialization.Serializable

/**
 * Defaults photograph only after removal, not after insertion.
 */
@Serializable
data class TimerSettings(
    val minutes: Int = 30,
    val manipulation: ManipulationMode = ManipulationMode.REPEAT,
    val intervalMinutes: Int = 10,
    val photographAfterInsertion: Boolean = false,
    val photographAfterRemoval: Boolean = true,
)
