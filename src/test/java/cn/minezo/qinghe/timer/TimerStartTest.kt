/*
 * Launches TimerActivity over a workspace holding one stored record. It checks that the board
 * lists the record by label and that tapping it makes TimerViewModel's selected hold that record's
 * id.
 */
package cn.minezo.qinghe.timer

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TimerStartTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun storedRecordShowsOnTheBoardAndTappingSelectsIt() {
        val stored = record("3 床 王阿姨", Phase.PREPARE, SiteNeedles(BodySite.WAIST, 4))
        seedWorkspace(TimerWorkspace(timers = listOf(stored)))
        ActivityScenario.launch(TimerActivity::class.java).use { scenario ->
            compose.onNodeWithText("3 床 王阿姨").performClick()
            scenario.onActivity { activity ->
                assertEquals(stored.id, ViewModelProvider(activity)[TimerViewModel::class.java].selected.value)
            }
        }
    }
}
