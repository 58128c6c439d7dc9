/*
 * Draws the lazy-list item at an index as a ProcedureTimer. In history, or when the workspace
 * shows cards, it uses a TimerCard; otherwise it uses an overview row. Both select the timer when
 * clicked.
 */
package cn.minezo.qinghe.timer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class TimerBoardItemClosure(
    private val items: List<Any>,
    private val history: Boolean,
    private val workspace: TimerWorkspace,
    private val now: ClockReading,
    private val model: TimerViewModel,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws if the item at this index is not a ProcedureTimer.
        val timer = items[index] as ProcedureTimer
        if (history || workspace.boardView == BoardView.CARDS) {
            TimerCard(
                timer,
                now,
                remember(model, timer) { { model.select(timer.id) } },
            )
        } else {
            TimerOverviewRow(
                timer,
                now,
                remember(model, timer) { { model.select(timer.id) } },
            )
        }
    }
}
