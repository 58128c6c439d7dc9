/*
 * Turns pinch and drag gestures into updates of zoom and x/y offset states owned by the caller.
 * Zoom is kept between 1 and 3.
 */
package cn.minezo.qinghe.timer

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class StoredPhotoDialogGestureClosure(
    private val zoom: MutableFloatState,
    private val x: MutableFloatState,
    private val y: MutableFloatState,
) : PointerInputEventHandler {
    // Pan offsets are limited so the zoomed photo never leaves the view.
    override suspend fun PointerInputScope.invoke() = detectTransformGestures { _, pan, gestureZoom, _ ->
        zoom.floatValue = (zoom.floatValue * gestureZoom).coerceIn(1f, 3f)
        // Zoom is updated first, so zooming out also pulls the existing offsets back inside the
        // new limit. At zoom 1 the limit is 0, so there is no pan. At zoom 3 on a 1000-pixel-wide
        // view, x can range from -1000 to 1000.
        val maxX = size.width * (zoom.floatValue - 1f) / 2f
        x.floatValue = (x.floatValue + pan.x).coerceIn(-maxX, maxX)
        val maxY = size.height * (zoom.floatValue - 1f) / 2f
        y.floatValue = (y.floatValue + pan.y).coerceIn(-maxY, maxY)
    }
}
