/*
 * Suspend callback that starts the view model's install intent when one is returned, reports other
 * failures through the view model, and always resets the shared installing flag afterwards.
 */
package cn.minezo.qinghe.timer

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

internal class TimerUpdateDialogInstallClosure(
    private val updates: TimerUpdateViewModel,
    private val context: Context,
    private val installing: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            updates.installIntent()?.let(context::startActivity)
        } catch (failure: Exception) {
            // Rethrown so coroutine cancellation propagates instead of being shown as an install
            // error.
            if (failure is CancellationException) {
                throw failure
            }
            updates.fail("无法打开系统安装界面，请重试")
        } finally {
            installing.value = false
        }
    }
}
