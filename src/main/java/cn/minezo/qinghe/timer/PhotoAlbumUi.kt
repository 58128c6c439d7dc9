/*
 * Lets the user browse the photos attached to timer records, pick some, save them to the system
 * gallery with an optional caption watermark, or delete them. PhotoAlbumDialog collects the
 * workspace, export progress and deletion state from TimerViewModel and flattens the records into
 * ExportPhoto entries. It keeps a saveable list of selected photo ids that the export, preview,
 * delete and select-all controls all read. That selection is pruned whenever photos are saved or
 * disappear from the entries. On API 28 and below, export first asks for WRITE_EXTERNAL_STORAGE
 * and parks the request until the user answers. PhotoInformation draws the caption card used as
 * the watermark preview, and Option is the checkbox row used for the watermark settings.
 */
package cn.minezo.qinghe.timer

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/**
 * Renders the caption that would be attached to one photo: a brand line with a stage chip, then
 * the identity, the timestamp and any extra detail lines. It wraps itself in MaterialTheme with
 * DefaultTimerColors, so the card keeps those colours whatever theme the caller uses.
 */
@Composable
fun PhotoInformation(
    item: ExportPhoto,
    options: WatermarkOptions = WatermarkOptions(),
) {
    MaterialTheme(colorScheme = DefaultTimerColors) {
        // All text below comes from this caption, which is derived from the photo's record and the
        // chosen options, so toggling an option changes what the preview shows.
        val caption = item.watermarkCaption(options)
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.medium,
            color = TimerColors.surface,
        ) {
            Column(
                modifier = Modifier.padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "清和  ·  QINGHE",
                        modifier = Modifier.weight(1f),
                        color = TimerAccentInk,
                        style = MaterialTheme.typography.labelMedium,
                    )
                    Surface(
                        shape = MaterialTheme.shapes.extraLarge,
                        color = TimerColors.primaryContainer,
                    ) {
                        Text(
                            caption.stage,
                            modifier = Modifier.padding(
                                horizontal = 12.dp,
                                vertical = 5.dp,
                            ),
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                }
                Text(caption.identity, style = MaterialTheme.typography.titleMedium)
                Text(
                    caption.timestamp,
                    color = TimerColors.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                // The divider appears only when there are detail lines, so a caption with none
                // ends at the timestamp with no dangling rule.
                if (caption.details.isNotEmpty()) {
                    HorizontalDivider(color = TimerColors.outlineVariant)
                }
                caption.details.forEach {
                    Text(
                        it,
                        color = TimerColors.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

/**
 * A checkbox row whose whole surface toggles the value, with a minimum height of 48dp for touch.
 * Passing null as the Checkbox's onCheckedChange leaves click handling to the row's toggleable, so
 * one tap fires change once.
 */
@Composable
private fun Option(
    checked: Boolean,
    label: String,
    enabled: Boolean,
    change: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .toggleable(checked, enabled, role = Role.Checkbox, onValueChange = change),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(checked = checked, onCheckedChange = null, enabled = enabled)
        Text(label, modifier = Modifier.padding(start = 8.dp))
    }
}

/**
 * A full-screen photo manager. A null recordId lists the photos of every record; otherwise only
 * that record's photos are listed. initialPhoto, when given, becomes the only preselected photo.
 */
@Composable
fun PhotoAlbumDialog(
    model: TimerViewModel,
    recordId: String?,
    initialPhoto: String? = null,
    dismiss: () -> Unit,
) {
    val workspace by model.state.collectAsStateWithLifecycle()
    val progress by model.photoExport.collectAsStateWithLifecycle()
    val deletion by model.photoDeletion.collectAsStateWithLifecycle()
    // Recomputed only when the workspace or recordId changes. Records run newest first and each
    // record's photos oldest first. Example: record A created after record B, with photos at t2
    // and t1, yields A@t1, A@t2, then B's photos.
    val entries = remember(workspace, recordId) {
        workspace.timers
            .filter { recordId == null || it.id == recordId }
            .sortedByDescending { it.createdAt }
            .flatMap { owner -> owner.photos.sortedBy { it.takenAt }.map { ExportPhoto(owner, it) } }
    }
    // Starting selection: just initialPhoto if given; otherwise every listed photo when a recordId
    // is given; otherwise nothing. It is keyed on recordId and initialPhoto, so changing either
    // resets it, and it survives configuration changes.
    var selected by rememberSaveable(recordId, initialPhoto) {
        mutableStateOf(initialPhoto?.let(::listOf) ?: recordId?.let { entries.map { item -> item.photo.id } }.orEmpty())
    }
    var watermark by rememberSaveable { mutableStateOf(true) }
    var label by rememberSaveable { mutableStateOf(false) }
    var needles by rememberSaveable { mutableStateOf(false) }
    var sites by rememberSaveable { mutableStateOf(false) }
    // These messages and the pending request use plain remember, so unlike the selection and
    // options they are lost when the activity is recreated.
    var permissionError by remember { mutableStateOf<String?>(null) }
    var deleteSelection by remember { mutableStateOf<List<ExportPhoto>?>(null) }
    var deletionNotice by remember { mutableStateOf<String?>(null) }
    // Holds the export that was requested while the storage permission prompt is open, so the
    // result callback can start it with the same items and options.
    var pending by remember {
        mutableStateOf<Pair<List<ExportPhoto>, WatermarkOptions>?>(null)
    }
    val context = LocalContext.current
    // A null progress or deletion state counts as idle, which enables the selection controls.
    val busy = progress?.running == true
    val deleting = deletion?.running == true
    // On a grant, the parked export runs. On a denial, an error with a settings shortcut is shown.
    // pending is cleared either way, so a later answer cannot replay an old request.
    val request = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) {
            pending?.let { (items, options) -> model.exportPhotos(items, options) }
        } else {
            permissionError = "保存到相册需要存储权限，可到系统应用权限中开启。"
        }
        pending = null
    }
    // Each time the saved list changes, the ids already saved leave the selection. After a partial
    // failure, pressing save again retries only the rest. Example: 5 selected, 3 saved, 2 remain.
    LaunchedEffect(progress?.saved) {
        val saved = progress?.saved.orEmpty().map { it.photoId }.toSet()
        selected = selected.filterNot { it in saved }
    }
    val available = entries.map { it.photo.id }
    // When entries change, for example after a deletion, ids that no longer exist are dropped, so
    // the counts and the enabled states match what is on screen.
    LaunchedEffect(available) {
        selected = selected.filter { it in available }
    }
    // Turning off the platform default width lets the surface below fill the whole screen instead
    // of a centred dialog.
    Dialog(
        onDismissRequest = dismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(modifier = Modifier.fillMaxSize()) {
            // safeDrawingPadding keeps the header and the bottom bar clear of system bars and
            // cutouts.
            Column(modifier = Modifier.fillMaxSize().safeDrawingPadding()) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "照片管理",
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.titleLarge,
                    )
                    TimerTextButton(onClick = dismiss) {
                        // Only the label changes while an export runs; dismiss is called either
                        // way, and cancelling is left to the bottom bar's stopPhotoExport button.
                        Text(if (busy) "收起" else "关闭")
                    }
                }
                LazyColumn(
                    modifier = Modifier.weight(1f).testTag("album-list"),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    item {
                        Text(
                            "勾选照片后可保存到系统相册，或从应用中删除。",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    item {
                        // The watermark options are disabled while busy, so the settings cannot
                        // change under a running export.
                        Option(watermark, "添加照片信息水印", !busy) { watermark = it }
                        if (watermark) {
                            Text(
                                "默认显示记录编号、照片阶段和拍摄时间。",
                                style = MaterialTheme.typography.bodySmall,
                            )
                            Option(label, "使用床号 / 患者称呼代替编号", !busy) { label = it }
                            Option(needles, "加入记录针数", !busy) { needles = it }
                            Option(sites, "加入针灸部位", !busy) { sites = it }
                            // The preview uses the first selected photo in list order, not in
                            // click order, and is hidden when nothing is selected. Its
                            // WatermarkOptions always turns the watermark on.
                            entries.firstOrNull { it.photo.id in selected }?.let {
                                Text(
                                    "信息条预览 · 放在照片下方",
                                    style = MaterialTheme.typography.labelMedium,
                                )
                                PhotoInformation(
                                    it,
                                    WatermarkOptions(true, label, needles, sites),
                                )
                            }
                        }
                    }
                    // A status block that exists only while the model reports export progress.
                    progress?.let {
                        item {
                            Text(
                                it.description,
                                color = if (it.failed.isEmpty()) {
                                    TimerAccentInk
                                } else {
                                    TimerColors.error
                                },
                            )
                            if (it.running) {
                                // The fraction is processed / total. coerceAtLeast(1) keeps a zero
                                // total from dividing by zero: 0 of 0 shows 0, and 3 of 8 shows
                                // 0.375.
                                TimerProgressIndicator(
                                    modifier = Modifier.fillMaxWidth(),
                                    progress = {
                                        it.processed.toFloat() / it.total.coerceAtLeast(1)
                                    },
                                )
                            }
                            if (it.failed.isNotEmpty()) {
                                // Failures are grouped by reason, and at most three distinct
                                // reasons are listed, so many photos failing the same way show one
                                // line.
                                it.failed.distinctBy { failure -> failure.reason }.take(3)
                                    .forEach { failure ->
                                        Text(
                                            failure.reason,
                                            color = TimerColors.error,
                                            style = MaterialTheme.typography.bodySmall,
                                        )
                                    }
                                Text(
                                    "成功的照片已取消勾选，可只重试剩余照片。",
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                            // Opens the first saved URI as a JPEG with a read grant. When no app
                            // can handle it, the message reuses the permissionError slot, so it
                            // appears with the settings button.
                            if (!it.running && it.saved.isNotEmpty()) {
                                TimerTextButton(
                                    onClick = {
                                        try {
                                            context.startActivity(
                                                Intent(Intent.ACTION_VIEW)
                                                    .setDataAndType(Uri.parse(it.saved.first().uri), "image/jpeg")
                                                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                                            )
                                        } catch (_: ActivityNotFoundException) {
                                            permissionError = "未找到相册应用，请安装后查看「清和针灸」相册。"
                                        }
                                    },
                                ) { Text("在相册中查看首张") }
                            }
                        }
                    }
                    // Opens this app's system details page through a "package:" URI, where the
                    // user can grant storage permission.
                    permissionError?.let {
                        item {
                            Text(it, color = TimerColors.error)
                            TimerTextButton(
                                onClick = {
                                    context.startActivity(
                                        Intent(
                                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                            Uri.parse("package:${context.packageName}"),
                                        ),
                                    )
                                },
                            ) { Text("打开应用权限设置") }
                        }
                    }
                    deletionNotice?.let { notice ->
                        item {
                            Text(
                                notice,
                                color = TimerAccentInk,
                            )
                        }
                    }
                    // Select-all and clear are blocked during export or deletion, so the set being
                    // processed stays fixed.
                    item {
                        FlowRow(
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalArrangement = Arrangement.Center,
                        ) {
                            Text("已选 ${selected.size} / ${entries.size} 张", modifier = Modifier.align(Alignment.CenterVertically))
                            TimerTextButton(
                                enabled = !busy && !deleting && entries.isNotEmpty(),
                                onClick = { selected = entries.map { it.photo.id } },
                            ) { Text("全选") }
                            TimerTextButton(
                                enabled = !busy && !deleting && selected.isNotEmpty(),
                                onClick = { selected = emptyList() },
                            ) { Text("清空") }
                        }
                        if (entries.isEmpty()) {
                            Text("还没有照片，先在患者记录中拍照。")
                        }
                    }
                    // Entries are split into pairs to form a two-column grid. Each row is keyed by
                    // its first photo's id, so removing an earlier photo shifts the pairings and
                    // changes the row keys.
                    items(
                        entries.chunked(2),
                        key = { it.first().photo.id },
                    ) { pair ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(TimerSpacing.Small),
                        ) {
                            pair.forEach { item ->
                                val checked = item.photo.id in selected
                                // The extra 28dp above the thumbnail height leaves room for the
                                // two caption lines under the image.
                                Card(
                                    modifier = Modifier
                                        .weight(1f)
                                        .height(TimerSpacing.Photo + 28.dp),
                                    colors = if (checked) {
                                        CardDefaults.cardColors(
                                            containerColor = TimerColors.primaryContainer,
                                        )
                                    } else {
                                        CardDefaults.cardColors()
                                    },
                                ) {
                                    // Tapping anywhere on the card toggles its id. Adding appends,
                                    // so the selection list is in click order; export, delete and
                                    // the preview re-filter entries and use list order instead.
                                    Column(
                                        modifier = Modifier
                                            .fillMaxSize()
                                            .then(
                                                Modifier.selectable(
                                                    selected = checked,
                                                    enabled = !busy && !deleting,
                                                    role = Role.Checkbox,
                                                    onClick = {
                                                        selected = if (checked) {
                                                            selected - item.photo.id
                                                        } else {
                                                            selected + item.photo.id
                                                        }
                                                    },
                                                )
                                            )
                                            .padding(10.dp),
                                        verticalArrangement = Arrangement.spacedBy(TimerSpacing.Small),
                                    ) {
                                        PhotoThumbnail(item.photo, modifier = Modifier.fillMaxWidth().height(TimerSpacing.Photo))
                                        Text(
                                            "${timerDateTime(item.photo.takenAt)} · ${item.photo.moment.label}",
                                            maxLines = 2,
                                            style = MaterialTheme.typography.bodySmall,
                                        )
                                        Text(
                                            item.record.label,
                                            maxLines = 1,
                                            style = MaterialTheme.typography.labelMedium,
                                        )
                                    }
                                }
                            }
                            // An odd final photo gets a weighted spacer, so its card keeps half
                            // the row's width instead of stretching across it.
                            if (pair.size == 1) {
                                Spacer(Modifier.weight(1f))
                            }
                        }
                    }
                }
                // A bottom bar that stays outside the scrolling list, holding either the cancel
                // control or the save and delete buttons.
                Surface(shadowElevation = 4.dp) {
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(16.dp),
                    ) {
                        if (busy) {
                            // busy is true only when progress is non-null, so the assertion holds
                            // in this branch.
                            Text(
                                progress!!.description,
                                style = MaterialTheme.typography.bodySmall,
                            )
                            TimerOutlinedButton(
                                onClick = model::stopPhotoExport,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .heightIn(min = 52.dp),
                            ) { Text("取消保存") }
                        } else {
                            // Saves the selected photos in list order with the current watermark
                            // settings. A runtime permission check applies only up to API 28 (P);
                            // newer versions go straight to the model.
                            Button(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .heightIn(min = 52.dp),
                                enabled = selected.isNotEmpty() && !deleting,
                                onClick = {
                                    permissionError = null
                                    val items = entries.filter { it.photo.id in selected }
                                    val options = WatermarkOptions(
                                        watermark,
                                        label,
                                        needles,
                                        sites,
                                    )
                                    if (
                                        Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
                                        ContextCompat.checkSelfPermission(
                                            context,
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                        ) != PackageManager.PERMISSION_GRANTED
                                    ) {
                                        // The request is parked before the prompt opens, because
                                        // the launcher callback reads pending to know what to
                                        // export.
                                        pending = items to options
                                        request.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    } else {
                                        model.exportPhotos(items, options)
                                    }
                                },
                            ) { Text("保存所选 ${selected.size} 张到相册") }
                        }
                        // Deletion is hidden during export and disabled during an ongoing
                        // deletion, so the two operations never overlap from this screen.
                        if (!busy) {
                            TimerTextButton(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .heightIn(min = 48.dp),
                                enabled = selected.isNotEmpty() && !deleting,
                                colors = ButtonDefaults.textButtonColors(
                                    contentColor = TimerColors.error,
                                ),
                                onClick = {
                                    deletionNotice = null
                                    deleteSelection = entries.filter {
                                        // Filtering from entries keeps list order; an empty match
                                        // gives null, so no confirmation dialog opens.
                                        it.photo.id in selected
                                    }.takeIf { items -> items.isNotEmpty() }
                                },
                            ) { Text("删除所选 ${selected.size} 张") }
                        }
                    }
                }
            }
        }
    }
    // The confirmation dialog sits outside the album Dialog and appears whenever deleteSelection
    // is set. On success it removes the deleted ids from the selection and closes itself. The
    // notice differs when pendingFiles is non-zero, meaning some files still await cleanup.
    deleteSelection?.let { items ->
        PhotoDeleteDialog(
            photos = items,
            model = model,
            dismiss = { deleteSelection = null },
            deleted = { result ->
                selected = selected - items.map { it.photo.id }.toSet()
                deleteSelection = null
                deletionNotice = if (result.pendingFiles == 0) {
                    "已删除 ${result.deleted} 张应用内照片，计时记录已保留。"
                } else {
                    "已移除 ${result.deleted} 张照片，部分文件待清理，重新打开应用会继续处理。"
                }
            },
        )
    }
}
