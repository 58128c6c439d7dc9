/*
 * Adapts a lifecycle observer into a Compose DisposableEffect result, so disposing the effect
 * removes that observer from its lifecycle.
 */
package cn.minezo.qinghe.timer

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class WaterGlassOnDisposeClosure(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
    }
}
