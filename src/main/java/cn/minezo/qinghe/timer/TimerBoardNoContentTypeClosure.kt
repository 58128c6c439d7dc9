/*
 * Content-type function that returns null for every item.
 */
package cn.minezo.qinghe.timer

object TimerBoardNoContentTypeClosure : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
