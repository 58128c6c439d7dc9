/*
 * Compose effect cleanup that removes the given observer from the lifecycle when the effect is
 * disposed.
 */
package cn.minezo.qinghe.timer

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class ReminderGuideOnDisposeClosure(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() = lifecycle.removeObserver(observer)
}
