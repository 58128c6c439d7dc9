package cn.minezo.qinghe.timer

import android.Manifest
import android.provider.MediaStore
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import java.io.File
import kotlinx.coroutines.test.StandardTestDispatcher
import java.util.concurrent.CountDownLatch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlarmManager

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CameraDevice::class], instrumentedPackages = ["androidx.camera.core"], qualifiers = "w411dp-h1200dp")
class PhotoFlowTest {
    // Effects queue on a test dispatcher: a photo decoded on IO then resumes on the test's main
    // thread, not inline on the IO thread beside the test's own layout passes.
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())
    /**
     * Registered under MediaStore.AUTHORITY in each setup, so the app's album writes land in this
     * provider's rows.
     */
    private lateinit var album: MediaStoreProvider
    private val timers get() = testApp.store.state.value.timers

    @Before
    fun devices() {
        // Exact alarms are allowed because a record refuses to start without them.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // Camera permission is granted up front so the capture path runs without asking.
        shadowOf(testApp).grantPermissions(Manifest.permission.CAMERA)
        album = Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
    }

    @After
    fun openGate() { MediaStoreProvider.gate = null }

    /**
     * A generous bound, since capture, decode and save hop between the IO and main dispatchers.
     */
    private val TIMEOUT = 30_000L

    private fun take(moment: PhotoMoment, toAlbum: Boolean = false) {
        compose.onNodeWithTag("take-$moment").performScrollTo().performClick()
        compose.onNodeWithTag("shutter").performClick()
        // The capture callback runs through an executor, so the save button appears only after it
        // lands.
        compose.waitUntil(TIMEOUT) { compose.onAllNodesWithTag("save-photo").fetchSemanticsNodes().isNotEmpty() }
        // The album choice has to be made before saving.
        if (toAlbum) compose.onNodeWithTag("save-to-album").performClick()
        compose.onNodeWithTag("save-photo").performClick()
    }

    @Test
    fun theSavedBeforePhotoStartsTheRecord() {
        seedWorkspace(TimerWorkspace(timers = listOf(record("6 床"))))
        ActivityScenario.launch(TimerActivity::class.java).use {
            compose.onNodeWithText("6 床").performClick()
            take(PhotoMoment.BEFORE)
            // Saving the before photo is what moves the record to RUNNING.
            compose.waitUntil(TIMEOUT) { timers.single().phase == Phase.RUNNING }
            assertEquals(listOf(PhotoMoment.BEFORE), timers.single().photos.map { it.moment })
            compose.waitUntil(TIMEOUT) { compose.onAllNodesWithTag("thumbnail-BEFORE").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithTag("thumbnail-BEFORE").performScrollTo().performClick()
            compose.onNodeWithText("关闭").assertExists()
        }
    }

    @Test
    fun theAfterPhotoSavedToTheAlbumCarriesTheInformationStrip() {
        // finishedAt set with AFTER_PHOTO means the record has ended and waits only for its after
        // photo.
        seedWorkspace(TimerWorkspace(timers = listOf(record("6 床").copy(phase = Phase.AFTER_PHOTO, finishedAt = 1L))))
        ActivityScenario.launch(TimerActivity::class.java).use {
            compose.onNodeWithText("6 床").performClick()
            take(PhotoMoment.AFTER, toAlbum = true)
            compose.waitUntil(TIMEOUT) { compose.onAllNodesWithTag("thumbnail-AFTER").fetchSemanticsNodes().isNotEmpty() }
            assertEquals(Phase.FINISHED, timers.single().phase)
            val row = album.rows.values.single()
            // The camera JPEG is 640 by 480; the width is kept and the strip adds height below the
            // picture.
            assertEquals(640, row.getAsInteger(MediaStore.Images.Media.WIDTH))
            assertTrue(row.getAsInteger(MediaStore.Images.Media.HEIGHT) > 480)
            // IS_PENDING 0 shows the row was released after the write; the row is printed if this
            // fails.
            assertEquals(row.toString(), 0, row.getAsInteger(MediaStore.Images.Media.IS_PENDING))
        }
    }

    @Test
    fun theAlbumExportsStopsAndDeletesKeepingTheRecord() {
        // One photo for each of the first three moments; photos[2] is the one that survives the
        // deletion below.
        val photos = List(3) { storedPhoto(PhotoMoment.entries[it]) }
        seedWorkspace(TimerWorkspace(timers = listOf(record("9 床").copy(phase = Phase.FINISHED, photos = photos))))
        ActivityScenario.launch(TimerActivity::class.java).use {
            compose.onNodeWithTag("board-album").performClick()
            compose.onNodeWithText("保存所选 0 张到相册").assertIsNotEnabled()
            compose.onNodeWithText("全选").performClick()
            // Set after selecting, so the first insert blocks and the export stays running long
            // enough to show the cancel button.
            MediaStoreProvider.gate = CountDownLatch(1)
            compose.onNodeWithText("保存所选 3 张到相册").performClick()
            compose.waitUntil(TIMEOUT) { compose.onAllNodesWithText("取消保存").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("取消保存").performClick()
            // The held insert then finishes, giving 1 saved, and the 2 after it are never
            // attempted.
            MediaStoreProvider.gate!!.countDown()
            compose.waitUntil(TIMEOUT) { compose.onAllNodesWithText("已保存 1 张，2 张未保存").fetchSemanticsNodes().isNotEmpty() }

            // Only the 2 unsaved photos are offered again, bringing the album to 3 rows.
            compose.onNodeWithText("保存所选 2 张到相册").performClick()
            compose.waitUntil(TIMEOUT) { compose.onAllNodesWithText("已保存 2 张").fetchSemanticsNodes().isNotEmpty() }
            assertEquals(3, album.rows.size)

            compose.onNodeWithText("全选").performClick()
            // Unticks the photo whose row contains this text, leaving 2 of the 3 selected.
            compose.onNodeWithText("· 起针后照片", substring = true).performClick()
            compose.onNodeWithText("删除所选 2 张").performClick()
            compose.onNodeWithText("确认删除 2 张").performClick()
            compose.waitUntil(TIMEOUT) { compose.onAllNodesWithText("已删除 2 张应用内照片，计时记录已保留。").fetchSemanticsNodes().isNotEmpty() }
            assertEquals(listOf(photos[2].id), timers.single().photos.map { it.id })
            // Deletion removes the file from filesDir/photos as well as the entry.
            assertFalse(File(testApp.filesDir, "photos/${photos[0].id}.jpg").exists())
        }
    }
}
