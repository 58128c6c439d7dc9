package cn.minezo.qinghe.timer

import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's start on this machine (see README): TimerActivity under Robolectric, with the
 * workspace file named by -Dworkspace if one is given, printing what the screen shows.
 * Not a test: its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class TimerStart {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val given = System.getProperty("workspace")?.takeIf { it.isNotBlank() }?.let(::File)
        val target = File(testApp.filesDir, "workspace.json")
        given?.copyTo(target, overwrite = true)
        ActivityScenario.launch(TimerActivity::class.java).use {
            compose.waitForIdle()
            println("workspace: ${given ?: "(none given)"} -> $target, ${testApp.store.state.value.timers.size} records")
            testApp.store.readError?.let { println("read error: $it") }
            println(compose.onAllNodes(isRoot()).printToString(maxDepth = Int.MAX_VALUE))
        }
    }
}
