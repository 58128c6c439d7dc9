/*
 * Forwards a focus manager, a dirty flag, a back action and a discard state holder to
 * leaveWaterSettingsScreen when invoked. The dirty value is fixed when the instance is built.
 */
package cn.minezo.qinghe.timer

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

internal class WaterSettingsScreenLeaveClosure(
    private val focus: FocusManager,
    private val dirty: Boolean,
    private val back: () -> Unit,
    private val discard: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        leaveWaterSettingsScreen(focus, dirty, back, discard)
    }
}
