/*
 * Downloads a release from the saved source into model.directory, writing each progress byte count
 * into the state's received field. It then verifies the APK on the IO dispatcher and marks the
 * download finished with the file attached. Every state write first checks that token still equals
 * model.sequence. Any exception deletes the downloaded file, but only non-cancellation errors are
 * reported through fail.
 */
package cn.minezo.qinghe.timer

import java.io.File
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

internal class TimerUpdateViewModelDownloadClosure(
    private val previous: TimerUpdateState,
    private val release: TimerRelease,
    private val model: TimerUpdateViewModel,
    private val token: Int
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Declared outside try so that the catch block can reach the file and delete it.
        var file: File? = null
        try {
            val downloaded = TimerUpdateClient { if (token == model.sequence) model.call.set(it) }.download(
                previous.source,
                release,
                model.directory
            ) { bytes ->
                if (token == model.sequence) model.mutable.value = model.mutable.value.copy(
                    received = bytes
                )
            }
            // Set only after download returns, so the catch deletes the file when verification
            // fails or the coroutine is cancelled afterwards.
            file = downloaded
            withContext(Dispatchers.IO) { verifyTimerApk(model.app, downloaded, release) }
            scope.ensureActive()
            if (token == model.sequence) model.mutable.value = model.mutable.value.copy(
                busy = false,
                downloading = false,
                apk = downloaded,
                message = "下载完成，安装包校验通过。"
            )
        } catch (error: Exception) {
            // Also runs on cancellation, so a file whose check never finished is not left behind.
            file?.delete()
            if (token == model.sequence && error !is CancellationException) model.fail(model.networkError(error))
        }
    }
}
