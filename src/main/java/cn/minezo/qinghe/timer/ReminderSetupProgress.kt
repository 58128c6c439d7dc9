package cn.minezo.qinghe.timer

import kotlinx.serialization.Serializable

/**
 * Where the user stands in the reminder guide; every field has a default so older saved data
 * still decodes.
 */
@Serializable
data class ReminderSetupProgress(
    val guideOpen: Boolean = false,
    val deferred: Boolean = false,
    val cardDismissed: Boolean = false,
    val step: Int = 0,
    val testedAt: Long? = null,
    val confirmedAt: Long? = null,
) {
    /**
     * Only the test started from the guide counts, and only once it was delivered without error.
     */
    fun canConfirm(test: ReminderTestResult?): Boolean =
        testedAt != null && test != null && test.scheduledAt == testedAt && test.deliveredAt != null && test.error == null
}
