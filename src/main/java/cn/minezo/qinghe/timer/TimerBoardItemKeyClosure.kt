/*
 * Maps a list index to the key that the given function computes for the item there.
 */
package cn.minezo.qinghe.timer

class TimerBoardItemKeyClosure(
    private val key: (item: Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
