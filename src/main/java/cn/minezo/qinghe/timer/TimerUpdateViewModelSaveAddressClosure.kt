/*
 * Suspend function object usable as a launch block; it stores the normalized address as the
 * store's updateUrl.
 */
package cn.minezo.qinghe.timer

import kotlinx.coroutines.CoroutineScope

internal class TimerUpdateViewModelSaveAddressClosure(
    private val model: TimerUpdateViewModel,
    private val normalized: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        model.app.store.update { it.copy(updateUrl = normalized) }
    }
}
