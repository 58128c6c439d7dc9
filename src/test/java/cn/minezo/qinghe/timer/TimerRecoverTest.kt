/*
 * Checks that recover(true) after a reboot moves a running record into the new boot, keeping the
 * wall time it has already run, and schedules its remove alarm again. The seeded record claims
 * boot 3 and an elapsed start far beyond this run's elapsedRealtime. Settings.Global.BOOT_COUNT is
 * set to 4, so the record must be rebased.
 */
package cn.minezo.qinghe.timer

import android.app.AlarmManager
import android.os.SystemClock
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class TimerRecoverTest {
    @Test
    fun aRunningRecordSurvivesARebootRebasedWithItsAlarmSetAgain() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val wall = System.currentTimeMillis()
        // Started ten minutes ago in boot 3, with an elapsed clock far ahead of the new boot's.
        val running = record("7 床", Phase.PREPARE).copy(
            phase = Phase.RUNNING,
            startedWall = wall - 10 * MINUTE,
            startedElapsed = 50_000_000L,
            boot = 3,
        )
        seedWorkspace(TimerWorkspace(timers = listOf(running)))
        Settings.Global.putInt(testApp.contentResolver, Settings.Global.BOOT_COUNT, 4)

        testApp.recover(true)

        val rebased = testApp.store.state.value.timers.single()
        assertEquals(4, rebased.boot)
        val clock = testApp.readClock()
        val remaining = rebased.remaining(clock)
        // Started 10 minutes ago by the wall clock with 30 minutes to run, so about 20 remain; the
        // range allows for time spent in the test.
        assertTrue("about 20 minutes left, was $remaining", remaining in 19 * MINUTE..20 * MINUTE)
        val alarm = shadowOf(testApp.getSystemService(AlarmManager::class.java)).scheduledAlarms
            .single { shadowOf(it.operation).savedIntent.getStringExtra("eventId") == "remove" }
        assertEquals(running.id, shadowOf(alarm.operation).savedIntent.getStringExtra("timerId"))
        // The removal stays where the wall clock put it: thirty minutes after the start.
        assertTrue(alarm.triggerAtTime - (running.startedWall + 30 * MINUTE) in -2_000L..2_000L)
        // The seeded elapsed start lies ahead of this boot's clock, so only the wall time could
        // give the right remaining time.
        assertTrue(SystemClock.elapsedRealtime() < running.startedElapsed)
    }
}
