/*
 * Runs one update check as a coroutine body: a manual check first saves the normalized address on
 * the IO dispatcher, then the release is fetched and compared with the installed version code.
 * Results are written to the model only while token still equals model.sequence, so a check that a
 * newer one has replaced changes nothing. On failure, an automatic check quietly restores the
 * previous state, a manual one reports the error, and cancellation is ignored.
 */
package cn.minezo.qinghe.timer

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

internal class TimerUpdateViewModelCheckClosure(
    private val automatic: Boolean,
    private val model: TimerUpdateViewModel,
    private val normalized: String,
    private val token: Int,
    private val previous: TimerUpdateState
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            if (!automatic) withContext(Dispatchers.IO, TimerUpdateViewModelSaveAddressClosure(model, normalized))
            // The callback stores the call in model.call only while this check is still current.
            val release = model.checkRelease(normalized) { if (token == model.sequence) model.call.set(it) }
            // Stops a cancelled check here, before it can publish a result it fetched late.
            scope.ensureActive()
            // Only releases above the installed version code count as updates.
            val available = release.takeIf { it.versionCode > BuildConfig.VERSION_CODE }
            // A manual check with no newer release reports the installed version name, while an
            // automatic one leaves message null.
            if (token == model.sequence) model.mutable.value = TimerUpdateState(
                source = normalized,
                release = available,
                automaticPrompt = available?.takeIf {
                    // Only automatic checks prompt, and never again for a version code the user
                    // dismissed.
                    automatic && it.versionCode !in model.dismissedVersions
                },
                message = available?.let { "发现新版本 ${release.versionName}" }
                    ?: "当前已是最新版本（${BuildConfig.VERSION_NAME}）".takeIf { !automatic }
            )
        } catch (error: Exception) {
            if (token == model.sequence && error !is CancellationException) {
                // Restoring previous keeps a background check from overwriting the screen with an
                // error.
                if (automatic) model.mutable.value = previous else model.fail(model.networkError(error))
            }
        }
    }
}
