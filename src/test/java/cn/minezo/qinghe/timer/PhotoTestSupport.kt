package cn.minezo.qinghe.timer

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.net.Uri
import android.os.ParcelFileDescriptor
import androidx.camera.core.ImageCapture
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import javax.imageio.ImageIO
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** A real JPEG of the given size, as a camera would write it. */
fun writeJpeg(file: File, width: Int = 640, height: Int = 480): File {
    // The photos directory may not exist yet on a fresh store.
    file.parentFile?.mkdirs()
    // RGB without alpha, since ImageIO's JPEG writer does not handle an alpha channel.
    ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file)
    return file
}

/** A stored photo with its file where the store keeps it. */
fun storedPhoto(moment: PhotoMoment): TimerPhoto =
    TimerPhoto(moment = moment, takenAt = System.currentTimeMillis()).also { writeJpeg(File(testApp.filesDir, "photos/${it.id}.jpg")) }

/**
 * The device's camera, which Robolectric lacks: the shutter's capture writes a real JPEG to the
 * requested file and answers through the app's own capture callback.
 */
@Implements(ImageCapture::class)
class CameraDevice {
    @Implementation
    fun takePicture(options: ImageCapture.OutputFileOptions, executor: Executor, callback: ImageCapture.OnImageSavedCallback) {
        // Only file-based output options are handled; other outputs fail on the null file.
        val file = writeJpeg(options.file!!)
        // Answers through the caller's executor, as the real camera does, rather than inline.
        executor.execute { callback.onImageSaved(ImageCapture.OutputFileResults(Uri.fromFile(file))) }
    }
}

/**
 * The platform's media store, which Robolectric lacks: keeps what is inserted and written. A test
 * may hold inserts at the gate.
 */
class MediaStoreProvider : ContentProvider() {
    /**
     * Each provider instance writes into its own temporary folder.
     */
    private val folder: File = Files.createTempDirectory("album").toFile()
    val rows = mutableMapOf<Long, ContentValues>()

    override fun onCreate() = true
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        // A held insert waits here, before any row exists for it.
        gate?.await()
        val id = rows.size + 1L
        // Copied so later changes to the caller's values do not alter the stored row.
        rows[id] = ContentValues(values)
        return ContentUris.withAppendedId(uri, id)
    }
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(folder, uri.lastPathSegment!!), ParcelFileDescriptor.parseMode(mode))
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int {
        // An update for an id with no row throws rather than creating one.
        rows.getValue(ContentUris.parseId(uri)).putAll(values)
        return 1
    }
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = if (rows.remove(ContentUris.parseId(uri)) != null) 1 else 0
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?) = null
    override fun getType(uri: Uri) = "image/jpeg"

    companion object {
        @Volatile var gate: CountDownLatch? = null
    }
}
