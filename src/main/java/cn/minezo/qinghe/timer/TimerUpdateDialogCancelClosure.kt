/*
 * Wraps the view model's cancel action as a no-argument callback, forwarding each call.
 */
package cn.minezo.qinghe.timer

internal class TimerUpdateDialogCancelClosure(
    private val viewModel: TimerUpdateViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.cancel()
    }
}
