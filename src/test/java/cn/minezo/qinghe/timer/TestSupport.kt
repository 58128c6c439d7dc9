package cn.minezo.qinghe.timer

import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import java.io.File

/** The app as Robolectric created it for this test. */
val testApp: TimerApplication get() = ApplicationProvider.getApplicationContext()

/**
 * Writes the workspace file the store reads on first use, as an earlier run would have left it.
 * AndroidViewModelFactory keeps the first Application it saw in a static, while every Robolectric
 * test has its own: it is cleared so the view models get this test's app.
 * A blank update address becomes a closed local port: the check at start fails quietly here.
 */
fun seedWorkspace(workspace: TimerWorkspace) {
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    val local = workspace.copy(updateUrl = workspace.updateUrl.ifBlank { "https://localhost:1/latest.json" })
    File(testApp.filesDir, "workspace.json").writeText(timerJson.encodeToString(TimerWorkspace.serializer(), local))
}

/**
 * The free-text sites stay empty and any body sites go in as needle counts. createdAt follows the
 * real clock.
 */
fun record(label: String, phase: Phase = Phase.PREPARE, vararg sites: SiteNeedles) = ProcedureTimer(
    label = label,
    sites = "",
    createdAt = System.currentTimeMillis(),
    phase = phase,
    siteNeedles = sites.toList(),
)
