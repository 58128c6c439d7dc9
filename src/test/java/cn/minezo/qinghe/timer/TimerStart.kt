package cn.minezo.qinghe.timer

import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.printToString
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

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
        // A missing or blank property copies nothing, and whatever file is already in filesDir is
        // used.
        val given = System.getProperty("workspace")?.takeIf { it.isNotBlank() }?.let(::File)
        val target = File(testApp.filesDir, "workspace.json")
        given?.copyTo(target, overwrite = true)
        // Never the default update address: none given means the local stub; an unreadable
        // workspace gets a proxy on a closed local port.
        val stored = if (target.exists()) runCatching { timerJson.decodeFromString(TimerWorkspace.serializer(), target.readText()) }.getOrNull() else TimerWorkspace()
        // Seeding would overwrite the unreadable file and hide its read error, so every https
        // request is sent through a proxy on closed port 1 instead.
        if (stored == null) System.setProperty("https.proxyHost", "localhost").also { System.setProperty("https.proxyPort", "1") }
        else if (stored.updateUrl.isBlank()) seedWorkspace(stored.copy(updateUrl = "https://localhost:8443/latest.json"))
        ActivityScenario.launch(TimerActivity::class.java).use { scenario ->
            lateinit var updates: TimerUpdateViewModel
            scenario.onActivity { updates = ViewModelProvider(it)[TimerUpdateViewModel::class.java] }
            // Waits up to 30 s for the check started at launch. The main looper is idled on each
            // poll because results only arrive through it.
            compose.waitUntil(30_000) { shadowOf(android.os.Looper.getMainLooper()).idle(); !updates.state.value.busy }
            compose.waitForIdle()
            println("workspace: ${given ?: "(none given)"} -> $target, ${testApp.store.state.value.timers.size} records")
            testApp.store.readError?.let { println("read error: $it") }
            println("update check: ${preferredUpdateAddress(testApp.store.state.value.updateUrl)} -> ${updates.state.value.run { error ?: message }}")
            // An unlimited depth prints the whole semantics tree, not just its top levels.
            println(compose.onAllNodes(isRoot()).printToString(maxDepth = Int.MAX_VALUE))
        }
    }
}
