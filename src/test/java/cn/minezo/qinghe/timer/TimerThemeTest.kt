/*
 * Drives the theme picker from the board menu. Applying the lake preset closes the picker and
 * saves it, as a fresh TimerStore on the app's files shows, and reopening the picker marks it
 * selected. In the custom RGB editor a channel value of 300 disables apply, while 200 enables it.
 */
package cn.minezo.qinghe.timer

import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TimerThemeTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Scrolls the tagged node into view so the action reaches it.
     */
    private fun tag(tag: String) = compose.onNodeWithTag(tag).performScrollTo()

    private fun openTheme() {
        compose.onNodeWithTag("board-menu").performClick()
        compose.onNodeWithText("主题颜色").performClick()
    }

    @Test
    fun aPresetIsAppliedAndKeptAnOutOfRangeCustomColourIsNot() {
        seedWorkspace(TimerWorkspace())
        ActivityScenario.launch(TimerActivity::class.java).use {
            openTheme()
            tag("theme-lake").performClick()
            // The picker closes once the theme is applied, so apply-theme no longer exists.
            compose.onNodeWithTag("apply-theme").performClick().assertDoesNotExist()
        }
        // A new TimerStore reads the saved file, which shows the choice reached disk.
        assertEquals(TimerAppearance("lake"), TimerStore(testApp.filesDir).state.value.appearance)
        ActivityScenario.launch(TimerActivity::class.java).use {
            openTheme()
            compose.onNodeWithTag("theme-lake").assertIsSelected()
            tag("theme-custom").performClick()
            tag("toggle-rgb").performClick()
            // 300 is refused for a channel, so apply stays disabled until the value is replaced
            // with 200.
            tag("rgb-R").performTextReplacement("300")
            compose.onNodeWithTag("apply-theme").assertIsNotEnabled()
            compose.onNodeWithTag("rgb-R").performTextReplacement("200")
            compose.onNodeWithTag("apply-theme").assertIsEnabled()
        }
    }
}
