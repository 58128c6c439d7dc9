package cn.minezo.qinghe.timer

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A stored photo, decoded small off the main thread; a file that cannot be read shows a note.
 */
@Composable
fun PhotoThumbnail(photo: TimerPhoto, modifier: Modifier = Modifier) {
    val store = (LocalContext.current.applicationContext as TimerApplication).store
    val bitmap by produceState<Bitmap?>(null, photo.id) {
        value = runCatching { withContext(Dispatchers.IO, TimerCameraStoredPhotoBitmapClosure2x1x1(store, photo, false)) }.getOrNull()
    }
    Box(modifier.background(TimerColors.surfaceContainerHigh, MaterialTheme.shapes.small), contentAlignment = Alignment.Center) {
        bitmap?.let {
            Image(it.asImageBitmap(), photo.moment.label, Modifier.matchParentSize(), contentScale = ContentScale.Crop)
        } ?: Text(photo.moment.label, style = MaterialTheme.typography.labelSmall)
    }
}
