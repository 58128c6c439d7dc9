/*
 * Serializable outcome of one test reminder: planned time, delivery, screen state or error.
 */
package cn.minezo.qinghe.timer

import kotlinx.serialization.Serializable

@Serializable
data class ReminderTestResult(
    val scheduledAt: Long,
    val deliveredAt: Long? = null,
    val screenOff: Boolean? = null,
    val error: String? = null,
)
