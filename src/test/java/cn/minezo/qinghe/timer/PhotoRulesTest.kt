package cn.minezo.qinghe.timer

import android.os.Build
import android.provider.MediaStore
import android.os.Looper
import java.io.File
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class PhotoRulesTest {
    /**
     * 4 + 6 = 10 needles at waist and leg; the watermark test expects "共 10 针" and "腰、腿".
     */
    private val running = record("4 床", Phase.PREPARE, SiteNeedles(BodySite.WAIST, 4), SiteNeedles(BodySite.LEG, 6)).copy(phase = Phase.RUNNING)

    @Test
    fun withoutAlbumPermissionBelowAndroid10ThePhotoIsKeptAndTheAlbumErrorReported() {
        seedWorkspace(TimerWorkspace(timers = listOf(running)))
        val model = TimerViewModel(testApp)
        val shot = writeJpeg(File(testApp.cacheDir, "shot.jpg"))
        // SDK 28 is below Android 10, where the album write needs a permission this app does not
        // hold.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
        try {
            // True: the photo is still kept even though the album write fails.
            assertTrue(runBlocking { model.saveCapturedPhoto(running.id, PhotoMoment.INSERTED, shot, CaptureSaveOptions(toAlbum = true)) })
        } finally {
            // Restored in finally so a failing assert cannot leave later code on SDK 28.
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
        assertEquals("未获得相册写入权限", model.captureSave.value!!.error)
        assertEquals(listOf(PhotoMoment.INSERTED), testApp.store.state.value.timers.single().photos.map { it.moment })
        // A record that is gone keeps nothing and says why.
        assertFalse(runBlocking { model.saveCapturedPhoto("gone", PhotoMoment.AFTER, shot) })
        assertEquals("这条记录已删除", model.captureSave.value!!.error)
    }

    @Test
    fun theWatermarkCaptionShowsWhatTheOptionsAsk() {
        val item = ExportPhoto(running, TimerPhoto(moment = PhotoMoment.BEFORE, takenAt = 0L))
        val plain = item.watermarkCaption(WatermarkOptions())
        // Without the label option the identity is "记录 " plus the first 8 id characters in upper
        // case.
        assertEquals(listOf("针前", "记录 ${running.id.take(8).uppercase()}", timerDateTime(0L)), listOf(plain.stage, plain.identity, plain.timestamp))
        assertEquals(emptyList<String>(), plain.details)
        val full = item.watermarkCaption(WatermarkOptions(label = true, needles = true, sites = true))
        assertEquals("4 床", full.identity)
        assertEquals(listOf("共 10 针", "部位：腰、腿"), full.details)
    }

    @Test
    fun exportProgressDescribesEachState() {
        assertEquals("正在保存 1 / 3 张", PhotoExportProgress(3, processed = 1).description)
        val failed = listOf(ExportFailure("b", "x"))
        // 2 photos, both processed: 1 exported and 1 failed.
        assertEquals("已保存 1 张，1 张失败", PhotoExportProgress(2, 2, listOf(ExportedPhoto("a", "u")), failed, running = false).description)
        // Stopped before anything was processed, so both photos count as unsaved.
        assertEquals("已保存 0 张，2 张未保存", PhotoExportProgress(2, running = false, stopped = true).description)
    }

    @Test
    fun deletingIsRefusedWhileAnExportWritesAndEmptyDoesNothing() {
        val photo = storedPhoto(PhotoMoment.BEFORE)
        seedWorkspace(TimerWorkspace(timers = listOf(running.copy(photos = listOf(photo)))))
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
        val model = TimerViewModel(testApp)
        val item = ExportPhoto(testApp.store.state.value.timers.single(), photo)
        // An empty list leaves no deletion state at all, not even an error.
        model.deletePhotos(emptyList())
        assertNull(model.photoDeletion.value)
        // Holding the insert keeps the export in its writing state while the deletion is asked
        // for.
        MediaStoreProvider.gate = CountDownLatch(1)
        try {
            model.exportPhotos(listOf(item), WatermarkOptions())
            // Lets the export's queued work start before the deletion request.
            shadowOf(Looper.getMainLooper()).idle()
            model.deletePhotos(listOf(item))
            assertEquals("照片正在保存到相册，请等保存结束或停止后续保存后再删除。", model.photoDeletion.value!!.error)
        } finally {
            // Released in finally so the blocked export thread is freed even when an assert fails.
            MediaStoreProvider.gate!!.countDown()
            MediaStoreProvider.gate = null
        }
        // The refused deletion left the photo's file in place.
        assertTrue(File(testApp.filesDir, "photos/${photo.id}.jpg").exists())
    }
}
