/*
 * Drives the app end to end under Robolectric. The first test creates a record on the compose
 * screen, then runs, extends, finishes, finds and deletes it. The second fires a due remove alarm
 * and follows the notification it posts. Both seed the workspace file before anything reads
 * testApp.store, then check the screen by test tags and texts and check the store's state. Alarms
 * and notifications are read through Robolectric shadows of the system services, and alarms are
 * told apart by the eventId extra saved in their PendingIntent.
 */
package cn.minezo.qinghe.timer

import android.app.AlarmManager
import android.app.NotificationManager
import android.os.Looper
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class RecordFlowTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Getters rather than stored values, so each use takes the shadow of testApp's service at that
     * moment.
     */
    private val alarms get() = shadowOf(testApp.getSystemService(AlarmManager::class.java))
    private val notifications get() = shadowOf(testApp.getSystemService(NotificationManager::class.java))

    /**
     * Runs before each test, because starting a timer is refused with the permission message when
     * exact alarms cannot be scheduled.
     */
    @Before
    fun allowReminders() = ShadowAlarmManager.setCanScheduleExactAlarms(true)

    /**
     * Scrolls first because the tagged node may be off screen in the form. waitForIdle lets the
     * click's state change recompose before the next assertion.
     */
    private fun tap(tag: String) {
        compose.onNodeWithTag(tag).performScrollTo().performClick()
        compose.waitForIdle()
    }

    @Test
    fun makeRunExtendEndFindAndDeleteARecord() {
        seedWorkspace(TimerWorkspace())
        ActivityScenario.launch(TimerActivity::class.java).use {
            compose.onNodeWithTag("new-record").performClick()
            // Creating with an empty label is refused with the label message and stores nothing.
            tap("create-record")
            compose.onNodeWithText("请填写床号或患者称呼").assertExists()
            compose.onNodeWithTag("record-label").performTextInput("8 床 张先生")
            // Two sites are chosen but only WAIST gets a count, so the next create is refused with
            // the per-site needle message and the store stays empty.
            tap("site-WAIST")
            tap("site-LEG")
            compose.onNodeWithTag("site-count-WAIST").performTextInput("4")
            tap("create-record")
            compose.onNodeWithText("请填写每个已选部位的针数（1～999）").assertExists()
            assertTrue(testApp.store.state.value.timers.isEmpty())
            compose.onNodeWithTag("site-count-LEG").performScrollTo().performTextInput("6")
            tap("create-record")
            // single() also checks that exactly one record was stored, holding WAIST 4 and LEG 6
            // in that order.
            val created = testApp.store.state.value.timers.single()
            assertEquals(listOf(SiteNeedles(BodySite.WAIST, 4), SiteNeedles(BodySite.LEG, 6)), created.siteNeedles)

            // Skipping the before-photo starts the timer, which must schedule an alarm whose
            // eventId is remove.
            tap("skip-before")
            assertEquals(Phase.RUNNING, testApp.store.state.value.timers.single().phase)
            assertTrue(alarms.scheduledAlarms.any { shadowOf(it.operation).savedIntent.getStringExtra("eventId") == "remove" })
            compose.onNodeWithContentDescription("返回").performClick()
            compose.onNodeWithText("留针中").assertExists()
            // The countdown may already have ticked past 30:00, so a 29:5x reading is accepted
            // too.
            compose.onNode(hasText("30:00") or hasText("29:5", substring = true)).assertExists()

            compose.onNodeWithText("8 床 张先生").performClick()
            // Extending adds 5 minutes: the 30-minute duration becomes 35 * MINUTE, and a notice
            // says the remove reminder was updated.
            tap("extend")
            compose.onNodeWithText("已延长 5 分钟，起针提醒已更新").assertExists()
            assertEquals(35 * MINUTE, testApp.store.state.value.timers.single().duration)
            // finish followed by skip-after moves the record to FINISHED, and the board then lists
            // it under history.
            tap("finish")
            tap("skip-after")
            assertEquals(Phase.FINISHED, testApp.store.state.value.timers.single().phase)
            compose.onNodeWithContentDescription("返回").performClick()
            compose.onNodeWithText("历史记录").assertExists()

            compose.onNodeWithText("8 床 张先生").performClick()
            // The detail lists each site with its count and the total, 4 + 6 = 10.
            compose.onNodeWithText("腰 4 针、腿 6 针 · 共 10 针").assertExists()
            tap("delete-record")
            compose.onNodeWithTag("confirm-delete").performClick()
            // Polls until the record is gone from the store; the empty board then offers
            // new-record again.
            compose.waitUntil { testApp.store.state.value.timers.isEmpty() }
            compose.onNodeWithTag("new-record").assertExists()
        }
    }

    @Test
    fun aDueRemoveAlarmPostsTheNotificationThatOpensTheRecordAndMutes() {
        val wall = System.currentTimeMillis()
        // Started 31 minutes ago by the wall clock, past its 30 minutes, so its remove reminder is
        // already due when recover() schedules it.
        val due = record("2 床 刘阿姨").copy(phase = Phase.RUNNING, startedWall = wall - 31 * MINUTE, boot = -7)
        seedWorkspace(TimerWorkspace(timers = listOf(due)))
        testApp.recover()
        // Sending the alarm's PendingIntent by hand delivers it at once, and idling the main
        // looper lets the receiver run.
        alarms.scheduledAlarms.single { shadowOf(it.operation).savedIntent.getStringExtra("eventId") == "remove" }.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()

        // Exactly one notification must be posted, titled with the label, and the store must note
        // remove in lastAlerts.
        val posted = notifications.allNotifications.single()
        assertEquals("2 床 刘阿姨 · 起针提醒", posted.extras.getString("android.title"))
        assertTrue("remove" in testApp.store.state.value.timers.single().lastAlerts)
        // Launching with the notification's content intent must open that record, whose screen
        // offers finish.
        ActivityScenario.launch<TimerActivity>(shadowOf(posted.contentIntent).savedIntent).use {
            compose.onNodeWithTag("finish").assertExists()
        }

        // The mute action must add remove to muted and cancel the posted notification.
        posted.actions.single { it.title == "静音此项" }.actionIntent!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(setOf("remove"), testApp.store.state.value.timers.single().muted)
        assertTrue(notifications.allNotifications.isEmpty())
    }
}
