/*
 * Maps a list index to the content type that the given function assigns to the item there.
 */
package cn.minezo.qinghe.timer

class TimerBoardItemContentTypeClosure(
    private val contentType: (item: Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
