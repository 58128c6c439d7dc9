/*
 * Reads a stored photo's bytes from the timer store and decodes them, passing 1600 when full is
 * set and 360 otherwise, as a suspend block taking a scope.
 */
package cn.minezo.qinghe.timer

import android.graphics.Bitmap
import kotlinx.coroutines.CoroutineScope

internal class StoredPhotoBitmapClosure(
    private val store: TimerStore,
    private val photo: TimerPhoto,
    private val full: Boolean,
) : suspend (CoroutineScope) -> Bitmap? {
    override suspend fun invoke(scope: CoroutineScope): Bitmap? =
        decodeTimerPhoto(store.photo(photo.id), if (full) 1600 else 360)
}
