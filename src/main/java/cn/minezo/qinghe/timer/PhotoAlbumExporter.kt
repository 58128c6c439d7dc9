/*
 * Saves a stored photo into the shared Pictures album as a JPEG, optionally drawn with a watermark
 * caption. save decodes the photo from TimerStore, watermarks a separate bitmap when enabled,
 * passes it to writeImage and recycles every bitmap it made whatever the outcome. writeImage uses
 * a pending MediaStore entry on Android 10 and later, and otherwise a temporary file that is
 * renamed and then registered, deleting anything left half done. Out-of-memory errors become
 * IllegalStateException with a user-facing message.
 */
package cn.minezo.qinghe.timer

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal class PhotoAlbumExporter(private val context: Context, private val store: TimerStore) {

    /**
     * Returns the saved image's content URI; failures surface as IllegalStateException and
     * cancellation as CancellationException.
     */
    suspend fun save(
        item: ExportPhoto,
        options: WatermarkOptions,
    ): Uri {
        // Checked before decoding so a cancelled save allocates no bitmap.
        currentCoroutineContext().ensureActive()
        val original = try {
            decodeForExport(store.photo(item.photo.id))
        } catch (_: OutOfMemoryError) {
            error("照片太大，内存不足，请关闭其他应用后重试")
        }
        return try {
            val withWatermark = if (options.enabled) {
                original.watermarkedBitmap(item.watermarkCaption(options))
            } else {
                original
            }
            try {
                currentCoroutineContext().ensureActive()
                withWatermark.writeImage(item.photo.takenAt)
            } finally {
                // Only a separate watermarked copy is recycled here; original is recycled by the
                // outer finally.
                if (withWatermark != original) {
                    withWatermark.recycle()
                }
            }
        } catch (_: OutOfMemoryError) {
            error("照片太大，内存不足，请关闭其他应用后重试")
        } finally {
            original.recycle()
        }
    }

    private suspend fun Bitmap.writeImage(takenAt: Long): Uri {
        val resolver = context.contentResolver
        val name = "Qinghe_${takenAt}_${newId()}.jpg"
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, name)
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            put(MediaStore.Images.Media.DATE_TAKEN, takenAt)
            put(MediaStore.Images.Media.WIDTH, width)
            put(MediaStore.Images.Media.HEIGHT, height)
        }

        // Each reference marks something still to roll back and is nulled once its part is final;
        // the finally block deletes whatever remains.
        var uri: Uri? = null
        var legacy: File? = null
        var pending: File? = null
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(
                    MediaStore.Images.Media.RELATIVE_PATH,
                    "${Environment.DIRECTORY_PICTURES}/$ALBUM/",
                )
                // IS_PENDING 1 keeps the entry hidden from other apps until the bytes are written;
                // it is cleared below.
                values.put(MediaStore.Images.Media.IS_PENDING, 1)
                uri = resolver.insert(
                    MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
                    values,
                ) ?: error("相册无法创建照片")
                resolver.openOutputStream(uri, "w")?.use { output ->
                    check(compress(Bitmap.CompressFormat.JPEG, 95, output)) {
                        "照片写入失败"
                    }
                } ?: error("相册无法写入")
                // Cancelling here leaves uri set, so the finally block deletes the written but
                // still pending entry.
                currentCoroutineContext().ensureActive()
                values.clear()
                values.put(MediaStore.Images.Media.IS_PENDING, 0)
                // Anything but exactly one updated row leaves the entry pending, and it is rolled
                // back.
                check(resolver.update(uri, values, null, null) == 1) {
                    "相册保存未完成"
                }
                // Clearing the reference keeps the cleanup below from removing the saved entry.
                val exported = checkNotNull(uri)
                uri = null
                return exported
            }

            val directory = File(
                Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES,
                ),
                ALBUM,
            )
            check(directory.isDirectory || directory.mkdirs()) { "相册目录不可用，请检查存储空间" }
            // Writing under a dot-prefixed pending name first means a partial JPEG never carries
            // the final name.
            val temporary = File(directory, ".$name.pending").also { pending = it }
            temporary.outputStream().use { output ->
                check(compress(Bitmap.CompressFormat.JPEG, 95, output)) {
                    "照片写入失败"
                }
            }
            currentCoroutineContext().ensureActive()
            legacy = File(directory, name)
            // From here legacy points at the final file, so it is deleted if registration fails.
            check(temporary.renameTo(legacy)) { "照片保存失败" }
            values.put(MediaStore.Images.Media.DATA, legacy.absolutePath)
            uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                ?: error("相册无法登记照片")
            // Nulling pending, legacy and uri keeps the finally block from removing the registered
            // file.
            temporary.delete()
            pending = null
            legacy = null
            val exported = checkNotNull(uri)
            uri = null
            return exported
        } finally {
            // Roll back whatever was created when saving did not complete.
            uri?.let { runCatching { resolver.delete(it, null, null) } }
            legacy?.delete()
            pending?.delete()
        }
    }

    companion object {
        /**
         * Subfolder of Pictures used on both the MediaStore and the file path.
         */
        const val ALBUM = "清和针灸"
    }
}
