package cn.minezo.qinghe.timer

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.concurrent.futures.await
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Takes one photo of a record at the given moment: preview, shutter, the taken picture with
 * retake or save, and the album options of the save.
 */
@Composable
fun TimerCamera(model: TimerViewModel, timerId: String, moment: PhotoMoment, close: () -> Unit) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    val progress by model.captureSave.collectAsStateWithLifecycle()
    val live = remember { mutableStateOf(true) }
    val busy = remember { mutableStateOf(false) }
    val taken = remember { mutableStateOf<File?>(null) }
    val bitmap = remember { mutableStateOf<Bitmap?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val provider = remember { mutableStateOf<ProcessCameraProvider?>(null) }
    val saving = remember { mutableStateOf(false) }
    val files = remember { mutableListOf<File>() }
    var saved by remember { mutableStateOf(false) }
    var toAlbum by rememberSaveable { mutableStateOf(false) }
    var watermark by rememberSaveable { mutableStateOf(true) }
    var allowed by remember { mutableStateOf(context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { allowed = it }
    val capture = remember { ImageCapture.Builder().build() }
    val preview = remember { Preview.Builder().build() }
    fun save(file: File) {
        saving.value = true
        scope.launch {
            val kept = model.saveCapturedPhoto(timerId, moment, file, CaptureSaveOptions(toAlbum, watermark))
            saving.value = false
            saved = kept
            if (kept && model.captureSave.value?.error == null) close()
        }
    }
    // The storage permission only matters below Android 10; the save reports the album's answer.
    val storage = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { taken.value?.let(::save) }
    LaunchedEffect(Unit) { if (!allowed) permission.launch(Manifest.permission.CAMERA) }
    LaunchedEffect(allowed) {
        if (!allowed) return@LaunchedEffect
        try {
            val cameras = ProcessCameraProvider.getInstance(context).await()
            provider.value = cameras
            cameras.bindToLifecycle(lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, preview, capture)
        } catch (failure: Exception) {
            if (failure is CancellationException) throw failure
            error.value = "相机无法启动，请检查相机权限后重试"
        }
    }
    DisposableEffect(Unit) { TimerCameraOnDisposeClosure(files, live, provider, saving) }
    BackHandler(enabled = !saving.value, onBack = close)
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(moment.label, Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
            TimerTextButton(close, enabled = !saving.value) { Text("返回") }
        }
        val shot = taken.value
        val image = bitmap.value
        if (shot != null && image != null) {
            Image(image.asImageBitmap(), moment.label, Modifier.weight(1f).fillMaxWidth(), contentScale = ContentScale.Fit)
            if (!saved) {
                CameraOption("同时保存到系统相册", toAlbum, !saving.value, "save-to-album") { toAlbum = it }
                if (toAlbum) CameraOption("添加照片信息水印", watermark, !saving.value, "album-watermark") { watermark = it }
            }
            progress?.takeIf { it.timerId == timerId }?.let {
                if (it.running) TimerProgressIndicator(Modifier.fillMaxWidth())
                it.error?.let { text -> Text(if (saved) "照片已保存到记录，$text" else text, color = TimerColors.error, modifier = Modifier.testTag("capture-error")) }
            }
            if (saved) {
                Button(close, Modifier.fillMaxWidth()) { Text("完成") }
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    TimerOutlinedButton({ shot.delete(); taken.value = null; bitmap.value = null }, Modifier.weight(1f), enabled = !saving.value) { Text("重拍") }
                    Button(
                        { if (toAlbum && !canSavePhotoToAlbum(context)) storage.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE) else save(shot) },
                        Modifier.weight(1f).testTag("save-photo"),
                        enabled = !saving.value,
                    ) { Text("保存") }
                }
            }
        } else if (allowed) {
            AndroidView({ PreviewView(it).also { view -> preview.surfaceProvider = view.surfaceProvider } }, Modifier.weight(1f).fillMaxWidth())
            error.value?.let { Text(it, color = TimerColors.error) }
            Button(
                {
                    val file = File(context.cacheDir, "capture-${newId()}.jpg").also(files::add)
                    busy.value = true
                    error.value = null
                    capture.takePicture(
                        ImageCapture.OutputFileOptions.Builder(file).build(),
                        ContextCompat.getMainExecutor(context),
                        TimerCameraImageSavedClosure(file, scope, live, bitmap, taken, error, busy),
                    )
                },
                Modifier.fillMaxWidth().heightIn(min = 56.dp).testTag("shutter"),
                enabled = !busy.value,
            ) { Text(if (busy.value) "正在拍摄…" else "拍照") }
        } else {
            Text("需要相机权限才能拍照。")
            Button({ permission.launch(Manifest.permission.CAMERA) }) { Text("允许使用相机") }
        }
    }
}

@Composable
private fun CameraOption(label: String, checked: Boolean, enabled: Boolean, tag: String, change: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(checked, change, Modifier.testTag(tag), enabled = enabled)
    }
}

/**
 * A stored photo at full size with pinch zoom and pan.
 */
@Composable
fun StoredPhotoDialog(photo: TimerPhoto, dismiss: () -> Unit) {
    val bitmap = storedPhotoBitmap(photo, full = true)
    val zoom = remember { mutableFloatStateOf(1f) }
    val x = remember { mutableFloatStateOf(0f) }
    val y = remember { mutableFloatStateOf(0f) }
    Dialog(dismiss, DialogProperties(usePlatformDefaultWidth = false)) {
        Column(Modifier.fillMaxSize().background(Color.Black).padding(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${photo.moment.label} · ${timerDateTime(photo.takenAt)}", Modifier.weight(1f), color = Color.White)
                TimerTextButton(dismiss, colors = ButtonDefaults.textButtonColors(contentColor = Color.White)) { Text("关闭") }
            }
            Box(Modifier.weight(1f).fillMaxWidth().pointerInput(Unit, StoredPhotoDialogGestureClosure(zoom, x, y)), contentAlignment = Alignment.Center) {
                bitmap?.let {
                    Image(
                        it.asImageBitmap(), photo.moment.label,
                        Modifier.fillMaxSize().testTag("stored-photo").graphicsLayer {
                            scaleX = zoom.floatValue; scaleY = zoom.floatValue; translationX = x.floatValue; translationY = y.floatValue
                        },
                    )
                } ?: Text("正在打开照片…", color = Color.White)
            }
        }
    }
}

/**
 * A stored photo, small; while it loads or when it cannot be read its moment shows instead.
 */
@Composable
fun PhotoThumbnail(photo: TimerPhoto, modifier: Modifier = Modifier) {
    val bitmap = storedPhotoBitmap(photo, full = false)
    Box(modifier.background(TimerColors.surfaceContainerHigh, MaterialTheme.shapes.small), contentAlignment = Alignment.Center) {
        bitmap?.let {
            Image(it.asImageBitmap(), photo.moment.label, Modifier.matchParentSize(), contentScale = ContentScale.Crop)
        } ?: Text(photo.moment.label, style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * A stored photo decoded off the main thread; null while it loads or when its file cannot be read.
 */
@Composable
private fun storedPhotoBitmap(photo: TimerPhoto, full: Boolean): Bitmap? {
    val store = (LocalContext.current.applicationContext as TimerApplication).store
    return produceState<Bitmap?>(null, photo.id) {
        value = runCatching { withContext(Dispatchers.IO, StoredPhotoBitmapClosure(store, photo, full)) }.getOrNull()
    }.value
}
