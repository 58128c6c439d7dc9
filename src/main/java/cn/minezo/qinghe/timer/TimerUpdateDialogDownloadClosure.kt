/*
 * Wraps the view model's download action as a no-argument callback, forwarding each call.
 */
package cn.minezo.qinghe.timer

internal class TimerUpdateDialogDownloadClosure(
    private val viewModel: TimerUpdateViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.download()
    }
}
