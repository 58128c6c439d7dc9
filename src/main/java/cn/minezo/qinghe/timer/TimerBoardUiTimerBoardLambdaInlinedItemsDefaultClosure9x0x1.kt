package cn.minezo.qinghe.timer

/**
 * Default content type: every item yields null, so all items share one type.
 */
object TimerBoardUiTimerBoardLambdaInlinedItemsDefaultClosure9x0x1 : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
