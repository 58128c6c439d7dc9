/*
 * Calls TimerViewModel directly and checks that create and start refuse bad input by setting error
 * without changing the store. It also checks that a successful create saves the form's settings as
 * the next defaults.
 */
package cn.minezo.qinghe.timer

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class RecordRefusalTest {
    @Test
    fun createAndStartRefuseWithTheirMessagesAndChangeNothing() {
        seedWorkspace(TimerWorkspace())
        val model = TimerViewModel(testApp)
        // A blank label is refused first. A 1000-minute duration is then refused as outside 1 to
        // 999.
        model.create("  ", emptyList(), TimerSettings())
        assertEquals("请填写床号或患者称呼", model.error.value)
        model.create("1 床", emptyList(), TimerSettings(minutes = 1000))
        assertEquals("请输入 1～999 的整数分钟", model.error.value)
        assertTrue(testApp.store.state.value.timers.isEmpty())

        model.create("1 床", listOf(SiteNeedles(BodySite.HAND, 2)), TimerSettings(minutes = 20))
        val id = model.selected.value!!
        // With exact alarms barred, start is refused even though the photo is skipped. Once alarms
        // are allowed, start without skipBefore is refused for the missing photo, and the record
        // stays in PREPARE.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        model.start(id, skipBefore = true)
        assertEquals("请先开启通知和准时提醒，再开始计时", model.error.value)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        model.start(id)
        assertEquals("请先拍针前照，或明确跳过这次拍照", model.error.value)
        assertEquals(Phase.PREPARE, testApp.store.state.value.timers.single().phase)
        // The form's settings become the next defaults, without manipulation reminders.
        assertEquals(TimerSettings(minutes = 20, manipulation = ManipulationMode.NONE), testApp.store.state.value.settings)
    }
}
