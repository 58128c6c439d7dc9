/*
 * Drives the in-app update flow under Robolectric against a LocalUpdateServer rule. Each test
 * either launches TimerActivity and clicks through Compose nodes, or builds TimerUpdateViewModel
 * directly with a fake fetcher and a settable clock. Tests set the server's release and APK
 * handler before each step, then poll the view model's state until it is no longer busy. The first
 * test runs check, download, a blocked install and the install intent in that order. The others
 * cover the automatic prompt, its "later" choice, the fifteen-minute spacing, and a cancelled
 * check whose late failure stays hidden.
 */
package cn.minezo.qinghe.timer

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import java.io.File
import java.io.IOException
import java.time.Duration
import java.util.concurrent.CountDownLatch
import kotlin.random.Random
import kotlinx.coroutines.*
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TimerUpdateTest {
    /**
     * An empty rule starts no activity of its own; each test launches TimerActivity itself and the
     * rule finds its composition.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Tests assign its release before a check, replace its APK handler for the download, and read
     * its url and request count.
     */
    @get:Rule val server = LocalUpdateServer()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun tag(tag: String) = compose.onNodeWithTag(tag).performScrollTo()

    /**
     * Matches the whole text, because onAllNodesWithText matches exactly by default; waitUntil
     * throws once ten seconds pass without a match.
     */
    private fun shows(text: String) = compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Asks ViewModelProvider with the activity as owner, so it gets the instance the screen uses,
     * then settles it so any check started at launch has finished.
     */
    private fun updatesOf(scenario: ActivityScenario<TimerActivity>): TimerUpdateViewModel {
        lateinit var updates: TimerUpdateViewModel
        scenario.onActivity { updates = ViewModelProvider(it)[TimerUpdateViewModel::class.java] }
        return updates.also(::settle)
    }

    // Results reach the state through the main looper, which runs only when idled.
    private fun settle(updates: TimerUpdateViewModel) = compose.waitUntil(10_000) { idle(); !updates.state.value.busy }

    @Test
    fun checkDownloadAndInstallFromTheMenu() {
        // The installed package and the downloaded archive report this same signer, so the
        // signature comparison can pass.
        val signer = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature("0a0b0c"))) }
        val packages = shadowOf(testApp.packageManager)
        packages.getInternalMutablePackageInfo(testApp.packageName).signingInfo = signer
        packages.setCanRequestPackageInstalls(true)
        // The seed fixes the bytes; 600 × 1024 = 614 400 bytes, which the progress text shows as
        // 0.6 MB.
        val apk = Random(2).nextBytes(600 * 1024)
        seedWorkspace(TimerWorkspace())
        ActivityScenario.launch(TimerActivity::class.java).use { scenario ->
            val updates = updatesOf(scenario)
            compose.onNodeWithTag("board-menu").performClick()
            compose.onNodeWithText("软件更新").performClick()
            tag("update-source-settings").performClick()
            // Version code 17 gives the up-to-date message naming 1.3.12, and 18 gives the
            // new-version message naming 1.3.13.
            server.release = release(17, apk)
            tag("update-address").performTextReplacement(server.url)
            tag("check-update").performClick()
            shows("当前已是最新版本（1.3.12）")

            server.release = release(18, apk)
            tag("check-update").performClick()
            shows("发现新版本 1.3.13")
            // Held back until the device's report for the file's final path is registered.
            val served = CountDownLatch(1)
            // The handler blocks the server thread on the latch, so the download stays at 0.0 MB
            // until the test counts the latch down.
            server.apk = { served.await(); MockResponse().setBody(Buffer().write(apk)) }
            tag("download-update").performClick()
            val directory = File(testApp.cacheDir, "updates")
            // The partial file's appearance shows the download has begun writing.
            compose.waitUntil(10_000) { directory.list()?.isNotEmpty() == true }
            compose.onNodeWithText("已下载 0.0 / 0.6 MB").assertExists()
            // The one file present is the partial download; its name without extension plus ".apk"
            // is where the finished file goes, so a partial named x.tmp gives x.apk.
            val finished = File(directory, directory.listFiles()!!.single().nameWithoutExtension + ".apk")
            // Robolectric's package manager returns this info when the app parses an archive at
            // that path: same package, version 18, minSdk 26 and the same signer.
            packages.setPackageArchiveInfo(finished.path, PackageInfo().apply {
                packageName = testApp.packageName; longVersionCode = 18; versionName = "1.3.13"
                applicationInfo = ApplicationInfo().apply { minSdkVersion = 26 }; signingInfo = signer
            })
            served.countDown()
            shows("下载完成，安装包校验通过。")

            // A running timer must block installing in three places at once: the button, the view
            // model's intent and the shown error.
            testApp.store.update { it.copy(timers = listOf(record("7 床", Phase.RUNNING))) }
            tag("install-update").assertIsNotEnabled()
            // installIntent is a suspend function, so it is called inside runBlocking.
            assertNull(runBlocking { updates.installIntent() })
            compose.onNodeWithTag("update-error").assertTextEquals("请先完成正在留针的计时，再安装更新")

            testApp.store.update { it.copy(timers = emptyList()) }
            tag("install-update").performClick()
            var intent: Intent? = null
            // Each poll takes the next started activity intent recorded by the shadow; it stays
            // null until the install click has gone through the main looper.
            compose.waitUntil(10_000) { scenario.onActivity { intent = shadowOf(it).nextStartedActivity }; intent != null }
            // Only the read-grant bit is kept from flags, so other flags the app sets do not
            // affect the comparison.
            assertEquals(
                listOf(Intent.ACTION_VIEW, "content://cn.minezo.qinghe.timer.updates/updates/${finished.name}", "application/vnd.android.package-archive", Intent.FLAG_GRANT_READ_URI_PERMISSION),
                intent!!.run { listOf(action, data.toString(), type, flags and Intent.FLAG_GRANT_READ_URI_PERMISSION) },
            )
        }
    }

    @Test
    fun theAutomaticCheckPromptsOnceAndLaterSilencesThatVersion() {
        // With updateUrl already set, the check the app runs at launch finds 1.3.13 and shows the
        // prompt.
        server.release = release(18, ByteArray(10))
        seedWorkspace(TimerWorkspace(updateUrl = server.url))
        ActivityScenario.launch(TimerActivity::class.java).use { scenario ->
            val updates = updatesOf(scenario)
            // Advancing 16 minutes passes the fifteen-minute spacing; moving to STARTED pauses the
            // activity, and resuming then starts another automatic check.
            fun resumeLater() {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(16))
                scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
                settle(updates)
            }
            compose.onNodeWithText("新版本 1.3.13 · 当前 1.3.12").assertExists()
            compose.onNodeWithTag("later-automatic-update").performClick()
            resumeLater()
            // Two requests means the resume did check, yet the version marked "later" raises no
            // prompt.
            assertEquals(2, server.requests)
            compose.onNodeWithTag("automatic-update-prompt").assertDoesNotExist()

            // A newer version is not covered by the earlier "later", so it prompts again.
            server.release = release(19, ByteArray(10))
            resumeLater()
            compose.onNodeWithText("新版本 1.3.14 · 当前 1.3.12").assertExists()
            compose.onNodeWithTag("open-automatic-update").performClick()
            compose.onNodeWithTag("check-update").assertExists()
            compose.onNodeWithTag("automatic-update-prompt").assertDoesNotExist()
        }
    }

    @Test
    fun automaticChecksWaitFifteenMinutesAndACancelledCheckStaysSilent() {
        seedWorkspace(TimerWorkspace())
        var now = 5_000L
        var checks = 0
        val answer = CompletableDeferred<TimerRelease>()
        // The fetcher counts calls. Addresses ending ":1/latest.json" get 17 at once; any other
        // waits on answer inside NonCancellable, so cancelling cannot interrupt the wait.
        val updates = TimerUpdateViewModel(testApp, { address, _ ->
            checks++
            if (address.endsWith(":1/latest.json")) release(17, ByteArray(1)) else withContext(NonCancellable) { answer.await() }
        }, { now })
        updates.checkAutomatically()
        // 899 999 ms is one short of 15 minutes, so no second fetch happens; the extra 1 ms
        // reaches 900 000 and the check runs.
        now += 899_999
        updates.checkAutomatically()
        assertEquals(1, checks)
        now += 1
        updates.checkAutomatically()
        assertEquals(2, checks)

        // A late failure from a call that ignores cancel is not shown.
        updates.check("https://localhost:2/latest.json")
        // Idles until the third call has entered the fetcher, so cancel lands while it is waiting.
        while (checks < 3) idle()
        updates.cancel()
        answer.completeExceptionally(IOException("late"))
        idle()
        // The error stays null and the message is the stopped text, even though the fetch failed
        // after the cancel.
        assertEquals(listOf(null, "已停止，可重新检测或下载。"), updates.state.value.run { listOf(error, message) })
    }
}
