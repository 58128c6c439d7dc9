/*
 * Exercises the water and busy reminders through the real app under Robolectric. Each test seeds a
 * workspace and launches TimerActivity, or fires an alarm directly. It then checks the store's
 * state, the AlarmManager and NotificationManager shadows, and the Compose screen. The default
 * time zone is shifted in setUp and restored in tearDown, so planned times land in the morning on
 * every run. The tests follow two routes: screens edit settings and entries, while alarms,
 * notification actions and the off-duty switch change what is scheduled.
 */
package cn.minezo.qinghe.timer

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.os.Looper
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class WaterTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Saves the default zone before setUp replaces it, so tearDown can restore it.
     */
    private val zone = TimeZone.getDefault()
    /**
     * A getter, so each read sees the store's state at that moment rather than at construction.
     */
    private val water get() = testApp.store.state.value.water

    // The real clock reads ten in the morning in this zone, so reminder windows and the morning
    // slot hold whenever the tests run.
    @Before fun setUp() {
        // The offset is ten minus the current UTC hour. At 23:00 UTC that gives −13 hours and a
        // local 10:00, and at 00:00 UTC it gives +10; all fit ZoneOffset's ±18 range, and the
        // minute is kept.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(10 - Instant.now().atOffset(ZoneOffset.UTC).hour)))
        // Makes the shadow report exact alarms as allowed.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
    }

    @After fun tearDown() = TimeZone.setDefault(zone)

    /**
     * Keeps only alarms whose PendingIntent targets the given receiver class, so water and busy
     * alarms are counted apart.
     */
    private fun alarms(receiver: Class<*>) = shadowOf(testApp.getSystemService(AlarmManager::class.java)).scheduledAlarms
        .filter { shadowOf(it.operation).savedIntent.component?.className == receiver.name }

    private fun notifications() = shadowOf(testApp.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * Idling afterwards lets the receiver's work on the main looper finish before the test reads
     * state.
     */
    private fun send(intent: PendingIntent?) {
        intent!!.send()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Launches with the intent saved in the notification's content intent, as tapping the
     * notification would.
     */
    private fun open(notification: Notification) = ActivityScenario.launch<TimerActivity>(shadowOf(notification.contentIntent).savedIntent)

    private fun launch() = ActivityScenario.launch(TimerActivity::class.java)

    private fun click(tag: String) = compose.onNodeWithTag(tag).performScrollTo().performClick()

    private fun type(tag: String, text: String) = compose.onNodeWithTag(tag).performTextReplacement(text)

    @Test
    fun cupsUndoBackfillAndEditFollowTheGoalIntoTheWeek() {
        seedWorkspace(TimerWorkspace())
        launch().use {
            compose.onNodeWithText("喝水").performClick()
            click("water-open-settings")
            click("water-enabled")
            type("water-goal", "1000")
            type("water-cup", "200")
            click("water-settings-save")
            assertEquals(WaterSettings(enabled = true, goalMl = 1000, cupMl = 200), water.settings)

            // Two 200 ml cups make 400 ml, which is 40% of the 1000 ml goal.
            click("water-drink")
            click("water-drink")
            compose.onNodeWithTag("water-total").assertTextEquals("400 ml")
            compose.onNodeWithContentDescription("饮水目标完成 40%").assertExists()
            // Undo removes only the last cup.
            click("water-undo")
            compose.onNodeWithTag("water-total").assertTextEquals("200 ml")

            click("water-open-history")
            // The backfilled entry goes to yesterday, the day the history shows after stepping
            // back.
            compose.onNodeWithTag("water-previous-day").performClick()
            compose.onNodeWithTag("water-history-add").performClick()
            type("water-entry-amount", "300")
            click("water-entry-save")
            val today = waterDate(System.currentTimeMillis())
            val yesterday = today.minusDays(1)
            // The backfilled entry is found by its amount, and its id gives the row's tag.
            val backfilled = water.onDate(yesterday).single { it.ml == 300 }
            click("water-entry-${backfilled.id}")
            type("water-entry-amount", "250")
            click("water-entry-save")
            // Editing replaces the 300 ml entry, so yesterday holds a single 250 ml entry.
            assertEquals(listOf(250), water.onDate(yesterday).map { it.ml })
            compose.onNodeWithContentDescription("返回").performClick()

            // Each day in the week view is matched under its own tagged row, so the totals cannot
            // be confused.
            compose.onNode(hasText("250 ml") and hasAnyAncestor(hasTestTag("water-day-$yesterday"))).assertExists()
            compose.onNode(hasText("200 ml") and hasAnyAncestor(hasTestTag("water-day-$today"))).assertExists()
        }
    }

    @Test
    fun badInputShowsItsMessageSavesNothingAndLeavingAsksFirst() {
        seedWorkspace(TimerWorkspace())
        launch().use {
            compose.onNodeWithText("喝水").performClick()
            click("water-open-history")
            compose.onNodeWithTag("water-history-add").performClick()
            // 5 ml is below the 10 ml minimum, so the dialog shows its message and nothing is
            // stored.
            type("water-entry-amount", "5")
            click("water-entry-save")
            compose.onNodeWithText("请输入 10～2000 ml 的整数").assertExists()
            assertTrue(water.entries.isEmpty())
            compose.onNodeWithText("关闭").performClick()
            compose.onNodeWithContentDescription("返回").performClick()

            click("water-open-settings")
            click("water-end")
            (ShadowDialog.getLatestDialog() as TimePickerDialog).run {
                // 07:00 ends before the start time, so saving is refused with the error.
                updateTime(7, 0)
                getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            }
            click("water-settings-save")
            compose.onNodeWithTag("timer-error").assertTextEquals("结束时间需晚于开始时间")
            compose.onNodeWithContentDescription("返回").performClick()
            // Discarding on leave keeps the stored settings at their defaults.
            compose.onNodeWithTag("water-settings-discard").performClick()
            compose.onNodeWithTag("water-drink").assertExists()
            assertEquals(WaterSettings(), water.settings)
        }
    }

    @Test
    fun offDutyPausesWaterAndBusyUntilTomorrowAndResumingBringsThemBack() {
        val now = System.currentTimeMillis()
        // One running timer and one idle timer, so the off-duty message counts one patient still
        // timing.
        val running = record("7 床").copy(phase = Phase.RUNNING, startedWall = now)
        seedWorkspace(TimerWorkspace(listOf(running, record("8 床")), water = WaterState(WaterSettings(true)), busyReminder = BusyReminderState(true)))
        // Midnight at the start of tomorrow; waterBoundary takes a date and minutes of the day.
        val tomorrow = waterBoundary(waterDate(now).plusDays(1), 0)
        launch().use {
            compose.onNodeWithText("今天下班了").performClick()
            compose.onNodeWithText("个人提醒已暂停，1 位患者仍在计时").assertExists()
            // After going off duty, water alarms are pushed to tomorrow or later, and busy alarms
            // are cancelled.
            assertTrue(alarms(WaterReminderReceiver::class.java).all { it.triggerAtTime >= tomorrow })
            assertTrue(alarms(BusyReminderReceiver::class.java).isEmpty())

            compose.onNodeWithText("恢复提醒").performClick()
            compose.onNodeWithText("个人提醒").assertExists()
            // Resuming brings back one water alarm today and a busy alarm at the state's planned
            // slot.
            assertTrue(alarms(WaterReminderReceiver::class.java).single().triggerAtTime < tomorrow)
            assertEquals(testApp.store.state.value.busyReminder.nextAt, alarms(BusyReminderReceiver::class.java).single().triggerAtTime)
        }
    }

    @Test
    fun startingOnADayAlreadyOffDutyKeepsTheWaterAlarmForTomorrow() {
        val now = System.currentTimeMillis()
        // The off-duty date is stored as the ISO date string of today.
        seedWorkspace(TimerWorkspace(water = WaterState(WaterSettings(true)), offDutyDate = waterDate(now).toString()))
        launch().use { assertTrue(alarms(WaterReminderReceiver::class.java).single().triggerAtTime >= waterBoundary(waterDate(now).plusDays(1), 0)) }
    }

    /** Sets the water alarm for a moment just passed, as the plan left it, and lets it go off. */
    private fun fireWater(at: Long) {
        // Puts the plan's time in the store first, so the alarm that fires matches the planned
        // time.
        testApp.store.update { it.copy(water = it.water.copy(nextReminderAt = at)) }
        testApp.waterReminders.schedule(water)
        send(alarms(WaterReminderReceiver::class.java).single().operation)
    }

    @Test
    fun aWaterAlarmNotifiesAndItsAnswersSnoozeOnceOrLogACup() {
        seedWorkspace(TimerWorkspace(water = WaterState(WaterSettings(true))))
        // Two seconds in the past, so the alarm is already due when sent.
        fireWater(System.currentTimeMillis() - 2_000)
        val first = notifications().single()
        assertEquals(listOf("喝了 200 ml", "10 分钟后提醒"), first.actions.map { it.title.toString() })

        // The second action is the snooze.
        send(first.actions[1].actionIntent)
        val snoozed = water.nextReminderAt!! - System.currentTimeMillis()
        // The range allows for time passing between sending the action and reading the clock.
        assertTrue("about ten minutes, was $snoozed", snoozed in 9 * 60_000L..10 * 60_000L)
        assertTrue(notifications().isEmpty())
        // The notification's other answer was spent with the first.
        send(first.actions[0].actionIntent)
        assertTrue(water.entries.isEmpty())

        fireWater(System.currentTimeMillis() - 1_000)
        val second = notifications().single()
        // On a fresh notification the first action logs one cup.
        send(second.actions[0].actionIntent)
        assertEquals(listOf(200), water.entries.map { it.ml })
        open(second).use { compose.onNodeWithTag("water-total").assertTextEquals("200 ml") }
    }

    @Test
    fun aBusyAlarmInTheWaterMinuteGivesOneNotificationThatOpensTheBusyMessage() {
        val now = Instant.now().atZone(ZoneId.systemDefault())
        // The slot is the start of the current minute, shared by the water and busy plans so both
        // fall due together.
        val slot = now.withSecond(0).withNano(0).toInstant().toEpochMilli()
        // Opened today with nextAt at the slot, so consuming it passes the opened-day and
        // five-minute rules.
        val busy = BusyReminderState(true, now.hour * 60 + now.minute, openedDate = now.toLocalDate().toString(), nextAt = slot)
        seedWorkspace(TimerWorkspace(water = WaterState(WaterSettings(true), nextReminderAt = slot), busyReminder = busy))
        testApp.busyReminders.schedule(busy)
        send(alarms(BusyReminderReceiver::class.java).single().operation)

        // Both reminders fall due in the same minute, yet only one notification results, and it
        // carries two actions.
        val merged = notifications().single()
        assertEquals("给自己留两分钟 🌿", merged.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(2, merged.actions.size)
        // With the local clock near ten, the next busy slot after this one is 15:30 today.
        assertEquals(waterBoundary(now.toLocalDate(), 15 * 60 + 30), testApp.store.state.value.busyReminder.nextAt)

        open(merged).use {
            compose.onNodeWithTag("busy-message").assertExists()
            // Closing the busy message leaves the water screen in view.
            compose.onNodeWithTag("busy-message-close").performClick()
            compose.onNodeWithTag("busy-message").assertDoesNotExist()
            compose.onNodeWithTag("water-drink").assertExists()
        }
    }
}
