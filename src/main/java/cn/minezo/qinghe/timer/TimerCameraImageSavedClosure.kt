/*
 * Handles a camera capture that was written to a file and moves the outcome into UI states. On
 * success, the file is decoded on the IO dispatcher and published as the bitmap and taken file. On
 * failure, an error message is set and the file is deleted. The live flag, cleared on dispose,
 * makes callbacks that arrive later drop their work.
 */
package cn.minezo.qinghe.timer

import android.graphics.Bitmap
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.compose.runtime.MutableState
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TimerCameraImageSavedClosure internal constructor(
    private val file: File,
    private val scope: CoroutineScope,
    private val live: MutableState<Boolean>,
    private val bitmap: MutableState<Bitmap?>,
    private val taken: MutableState<File?>,
    private val error: MutableState<String?>,
    private val busy: MutableState<Boolean>,
) : ImageCapture.OnImageSavedCallback {
    override fun onImageSaved(result: ImageCapture.OutputFileResults) {
        // Once the screen is gone nothing owns the saved file, so it is removed.
        if (!live.value) {
            file.delete()
            return
        }
        scope.launch {
            try {
                val decoded = withContext(Dispatchers.IO) { decodeTimerPhoto(file.readBytes(), 1600) }
                bitmap.value = decoded
                taken.value = file
            } catch (exception: Exception) {
                // Cancellation is rethrown so it propagates instead of showing a read error.
                if (exception is CancellationException) throw exception
                error.value = "照片读取失败，请重拍"
                file.delete()
            } finally {
                // Busy is reset on success, failure and cancellation alike.
                busy.value = false
            }
        }
    }

    override fun onError(exception: ImageCaptureException) {
        file.delete()
        // The file is deleted either way, but states are only touched while live.
        if (!live.value) return
        busy.value = false
        error.value = "拍摄失败，请重试"
    }
}
