package cn.minezo.qinghe.timer

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

// Reports the tracked pointer's position and the picker size until that pointer is lifted or lost.
internal fun hsvColorPickerGesture(
    select: State<(Offset, Int, Int) -> Unit>,
): suspend AwaitPointerEventScope.() -> Unit = {
    val down = awaitFirstDown(requireUnconsumed = false)
    down.consume()
    select.value(down.position, size.width, size.height)
    while (true) {
        val event = awaitPointerEvent()
        // Stops once no change in this event carries the first pointer's id, so other fingers
        // never drive the picker.
        val change = event.changes.firstOrNull { it.id == down.id } ?: break
        change.consume()
        select.value(change.position, size.width, size.height)
        // The release position is still reported before exiting, so the final selection matches
        // where the pointer was lifted.
        if (!change.pressed) break
    }
}
