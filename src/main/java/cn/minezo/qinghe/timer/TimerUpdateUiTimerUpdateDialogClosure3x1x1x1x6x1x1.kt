package cn.minezo.qinghe.timer

/**
 * Callback object that only forwards to the view model's download, holding no state of its own.
 */
internal class TimerUpdateUiTimerUpdateDialogClosure3x1x1x1x6x1x1(
    private val viewModel: TimerUpdateViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.download()
    }
}
