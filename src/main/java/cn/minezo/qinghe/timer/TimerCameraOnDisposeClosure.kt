/*
 * Runs when the camera composable leaves. It marks it not live so pending capture callbacks
 * discard their results, unbinds all camera use cases, and deletes the listed files unless a save
 * is in progress.
 */
package cn.minezo.qinghe.timer

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import java.io.File

class TimerCameraOnDisposeClosure(
    private val files: List<File>,
    private val live: MutableState<Boolean>,
    private val provider: MutableState<ProcessCameraProvider?>,
    private val saving: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        live.value = false
        provider.value?.unbindAll()
        if (!saving.value) files.forEach(File::delete)
    }
}
