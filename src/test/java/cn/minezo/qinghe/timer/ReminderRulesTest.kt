/*
 * Checks ReminderSetupProgress.canConfirm and ReminderTestResult.description as plain functions of
 * one fixed instant, at.
 */
package cn.minezo.qinghe.timer

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ReminderRulesTest {
    private val at = 1_800_000_000_000L

    @Test
    fun onlyTheGuidesOwnTestDeliveredWithoutErrorCanBeConfirmed() {
        val delivered = ReminderTestResult(at, deliveredAt = at + 1_000)
        assertTrue(ReminderSetupProgress(testedAt = at).canConfirm(delivered))
        assertFalse(ReminderSetupProgress().canConfirm(delivered))
        assertFalse(ReminderSetupProgress(testedAt = at).canConfirm(null))
        assertFalse(ReminderSetupProgress(testedAt = at - 1).canConfirm(delivered))
        assertFalse(ReminderSetupProgress(testedAt = at).canConfirm(ReminderTestResult(at)))
        assertFalse(ReminderSetupProgress(testedAt = at).canConfirm(delivered.copy(error = "通知权限或提醒类别已关闭")))
    }

    @Test
    fun descriptionPutsAnErrorFirstAndNotesALateDelivery() {
        // An error replaces the delivery text entirely.
        assertEquals("测试提醒失败：x", ReminderTestResult(at, deliveredAt = at, error = "x").description(at))
        assertEquals(
            "${localTime(at + 5_000)} 已在熄屏时触发并提交通知。如果仍无声或不可见，请检查通知声音、锁屏通知和闹钟音量。",
            ReminderTestResult(at, deliveredAt = at + 5_000, screenOff = true).description(at + 9_000),
        )
        // Delivered 8 400 ms late with the screen on, the lateness reads as 8 seconds. The
        // screen-off case above notes the dark screen instead and does not mention its 5 000 ms.
        assertEquals(
            "${localTime(at + 8_400)} 已触发并提交通知。比计划晚了 8 秒。如果仍无声或不可见，请检查通知声音、锁屏通知和闹钟音量。",
            ReminderTestResult(at, deliveredAt = at + 8_400, screenOff = false).description(at + 9_000),
        )
    }

    @Test
    fun anUndeliveredTestIsScheduledUntilFiveSecondsPastItsTimeThenOverdue() {
        // An undelivered test reads as scheduled up to 5 000 ms past its time, and as overdue at 5
        // 001 ms.
        assertEquals("测试已安排：${localTime(at)}，请马上锁屏，等待声音和振动。", ReminderTestResult(at).description(at + 5_000))
        assertEquals("测试时间已过，尚未记录到触发。请检查应用后台运行、自启动和省电限制，再锁屏重试。", ReminderTestResult(at).description(at + 5_001))
    }
}
