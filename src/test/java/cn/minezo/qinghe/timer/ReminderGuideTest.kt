/*
 * Covers the reminder setup guide on the board and ReminderReceiver's handling of the test alarm.
 * The UI tests launch TimerActivity over a seeded workspace and step through the guide by tags and
 * texts, while Robolectric shadows set the notification and exact alarm permissions. The store's
 * reminderTest holds the test's scheduled time and its delivery; the guide writes and reads it,
 * and so does the receiver. The guide confirms only after its own test was delivered, so the flow
 * must schedule, fire, then confirm in that order.
 */
package cn.minezo.qinghe.timer

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class ReminderGuideTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val alarmManager get() = testApp.getSystemService(AlarmManager::class.java)
    private val notifications get() = testApp.getSystemService(NotificationManager::class.java)
    /**
     * Only test alarms, told apart from record alarms by their timerId extra.
     */
    private fun testAlarms() = shadowOf(alarmManager).scheduledAlarms.filter { shadowOf(it.operation).savedIntent.getStringExtra("timerId") == "test" }
    /**
     * Matches text only inside the guide, so the same words elsewhere on screen do not satisfy the
     * check.
     */
    private fun inGuide(text: String) = compose.onNode(hasText(text, substring = true) and hasAnyAncestor(hasTestTag("reminder-guide")))

    @Test
    fun theCardOpensTheGuideWhoseLockScreenTestIsRefusedUntilDeliveredThenConfirmed() {
        // With exact alarms allowed, the first two steps report notifications and exact alarms as
        // granted, and the third warns about battery optimisation.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        seedWorkspace(TimerWorkspace())
        ActivityScenario.launch(TimerActivity::class.java).use {
            compose.onNodeWithText("开始设置").performClick()
            compose.onNodeWithText("通知已开启").assertExists()
            compose.onNodeWithTag("reminder-guide-next").performClick()
            compose.onNodeWithText("准时提醒已允许").assertExists()
            compose.onNodeWithTag("reminder-guide-next").performClick()
            compose.onNodeWithText("电池优化中，锁屏后提醒可能推迟").assertExists()
            compose.onNodeWithTag("reminder-guide-next").performClick()
            // Scheduling the test reports it as scheduled. Confirming before delivery is refused
            // with a message inside the guide.
            compose.onNodeWithTag("reminder-guide-test").performScrollTo().performClick()
            compose.onNodeWithTag("reminder-guide-result").assertTextContains("测试已安排", substring = true)

            compose.onNodeWithTag("reminder-guide-confirm").performScrollTo().performClick()
            inGuide("请先完成本次锁屏测试").assertExists()

            // The receiver ignores a fire before the scheduled wall time, which the app reads from the real clock.
            val alarm = testAlarms().single()
            // Sleeps until 50 ms past the scheduled wall time, or not at all if that time has
            // passed, then sends the alarm and idles the looper so the receiver runs.
            Thread.sleep(maxOf(0L, testApp.store.state.value.reminderTest!!.scheduledAt - System.currentTimeMillis() + 50))
            alarm.operation!!.send()
            shadowOf(Looper.getMainLooper()).idle()
            compose.onNodeWithTag("reminder-guide-result").assertTextContains("触发并提交通知", substring = true)

            // Once the test is delivered, confirming closes both the guide and the board card and
            // stores confirmedAt.
            compose.onNodeWithTag("reminder-guide-confirm").performScrollTo().performClick()
            compose.onNodeWithTag("reminder-guide").assertDoesNotExist()
            compose.onNodeWithTag("reminder-card").assertDoesNotExist()
            assertNotNull(testApp.store.state.value.reminderSetup.confirmedAt)
        }
    }

    @Test
    fun blockedNotificationsAreSaidOnTheFirstStepAskedForAndReadAgainOnResume() {
        // Notifications are turned off before launch, so the first step reports them blocked.
        shadowOf(notifications).setNotificationsEnabled(false)
        // An unfinished guide from an earlier run opens again by itself.
        seedWorkspace(TimerWorkspace(reminderSetup = ReminderSetupProgress(guideOpen = true)))
        ActivityScenario.launch(TimerActivity::class.java).use { scenario ->
            compose.onNodeWithText("通知已关闭，起针提醒无法弹出和响铃").assertExists()
            compose.onNodeWithText("开启通知").performClick()
            // The button asks for POST_NOTIFICATIONS and no other permission.
            scenario.onActivity { assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(it).lastRequestedPermission.requestedPermissions.toList()) }

            // The step reads the setting again when the activity goes back through STARTED to
            // RESUMED, and that is what makes it show notifications as on.
            shadowOf(notifications).setNotificationsEnabled(true)
            scenario.moveToState(Lifecycle.State.STARTED)
            scenario.moveToState(Lifecycle.State.RESUMED)
            compose.onNodeWithText("通知已开启").assertExists()
        }
    }

    @Test
    fun theCardDefersTheGuideRunsTheQuickTestAndCanBeDismissed() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        seedWorkspace(TimerWorkspace())
        ActivityScenario.launch(TimerActivity::class.java).use {
            // Deferring closes the guide and marks reminderSetup as deferred, while the card stays
            // and offers a quick test.
            compose.onNodeWithText("开始设置").performClick()
            compose.onNodeWithText("稍后设置").performClick()
            compose.onNodeWithTag("reminder-guide").assertDoesNotExist()
            assertEquals(true, testApp.store.state.value.reminderSetup.deferred)

            // The quick test schedules exactly one test alarm and shows a notice of a 10-second
            // test.
            compose.onNodeWithText("快速测试").performClick()
            compose.onNodeWithTag("timer-notice").assertTextContains("10 秒后提醒测试", substring = true)
            assertEquals(1, testAlarms().size)

            // Dismissing the card removes it from the board.
            compose.onNodeWithText("不再显示").performClick()
            compose.onNodeWithTag("reminder-card").assertDoesNotExist()
        }
    }

    @Test
    fun theReceiverRecordsATestDeliveryOnceAndIgnoresAFireBeforeItsTime() {
        // Has action fire with timerId and eventId both test, so the receiver treats it as the
        // test alarm. It is called directly on fresh receivers.
        val fire = Intent(testApp, ReminderReceiver::class.java).setAction("fire").putExtra("timerId", "test").putExtra("eventId", "test")
        // The test is scheduled a minute ahead, so this early fire is ignored and deliveredAt
        // stays null.
        seedWorkspace(TimerWorkspace(reminderTest = ReminderTestResult(System.currentTimeMillis() + 60_000)))
        ReminderReceiver().onReceive(testApp, fire)
        assertNull(testApp.store.state.value.reminderTest!!.deliveredAt)

        // The test was scheduled a second ago, so the fire records deliveredAt without an error
        // and posts one notification.
        testApp.store.update { it.copy(reminderTest = ReminderTestResult(System.currentTimeMillis() - 1_000)) }
        ReminderReceiver().onReceive(testApp, fire)
        val delivered = testApp.store.state.value.reminderTest!!
        assertNotNull(delivered.deliveredAt)
        assertNull(delivered.error)
        // The sleep lets a second write carry a different timestamp, so the equality check shows
        // the later fire changed nothing and posted nothing.
        Thread.sleep(5)
        ReminderReceiver().onReceive(testApp, fire)
        assertEquals(delivered, testApp.store.state.value.reminderTest)
        assertEquals(1, shadowOf(notifications).allNotifications.size)

        // With notifications off, the delivery is recorded with the reason it could not alert.
        testApp.store.update { it.copy(reminderTest = ReminderTestResult(System.currentTimeMillis() - 1_000)) }
        shadowOf(notifications).setNotificationsEnabled(false)
        ReminderReceiver().onReceive(testApp, fire)
        assertEquals("通知权限或提醒类别已关闭", testApp.store.state.value.reminderTest!!.error)
    }
}
