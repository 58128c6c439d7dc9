package cn.minezo.qinghe.timer

import androidx.test.core.app.ApplicationProvider
import java.io.File

/** The app as Robolectric created it for this test. */
val testApp: TimerApplication get() = ApplicationProvider.getApplicationContext()

/** Writes the workspace file the store reads on first use, as an earlier run would have left it. */
fun seedWorkspace(workspace: TimerWorkspace) {
    File(testApp.filesDir, "workspace.json").writeText(timerJson.encodeToString(TimerWorkspace.serializer(), workspace))
}

fun record(label: String, phase: Phase = Phase.PREPARE, vararg sites: SiteNeedles) = ProcedureTimer(
    label = label,
    sites = "",
    createdAt = System.currentTimeMillis(),
    phase = phase,
    siteNeedles = sites.toList(),
)
