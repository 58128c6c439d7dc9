/*
 * Shows a confirmation dialog for permanently deleting a chosen set of exported photos, listed one
 * line per record. It reads the view model's deletion and export state, starts deletion through
 * model.deletePhotos, and reports a finished deletion through the deleted callback.
 * DeleteGroupItem renders each record's line.
 */
package cn.minezo.qinghe.timer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

@Composable
internal fun PhotoDeleteDialog(
    photos: List<ExportPhoto>,
    model: TimerViewModel,
    dismiss: () -> Unit,
    deleted: (PhotoDeleteResult) -> Unit
) {
    val deletion by model.photoDeletion.collectAsStateWithLifecycle()
    val export by model.photoExport.collectAsStateWithLifecycle()
    // A set is used so that order and duplicates in photos do not affect the match against the
    // deletion's photoIds; for example, ids [3, 1, 3] become {1, 3}.
    val photoIds = photos.map { it.photo.id }.toSet()
    // Only a deletion started for exactly this selection belongs to this dialog.
    val progress = deletion?.takeIf { it.photoIds == photoIds }
    val running = progress?.running == true
    // Any running deletion or export blocks starting a new deletion.
    val busy = deletion?.running == true || export?.running == true
    // Keyed on progress, so it reruns whenever this selection's deletion state changes. deleted
    // fires only after the deletion stops with no error and at least one photo removed, and it
    // passes the count and pendingFiles. A failed or empty deletion leaves the dialog open.
    LaunchedEffect(progress) {
        progress?.let {
            if (!it.running && it.error == null && it.deleted > 0) {
                deleted(PhotoDeleteResult(it.deleted, it.pendingFiles))
            }
        }
    }
    AlertDialog(
        onDismissRequest = { if (!running) dismiss() },
        title = { Text("删除这 ${photoIds.size} 张照片？") },
        text = {
            LazyColumn(
                modifier = Modifier.heightIn(max = 420.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                item { Text("将永久删除应用内选中的 ${photoIds.size} 张原照片，无法恢复。") }
                // groupBy keeps the order in which records first appear, and each group's record
                // id is unique, so it serves as a stable list key.
                items(
                    photos.groupBy { it.record.id }.values.toList(),
                    key = { it.first().record.id }
                ) { DeleteGroupItem(it, photos) }
                item(content = ComposableSingletons.PhotoDeleteUi.recordKeptLambda)
                if (export?.running == true) item(content = ComposableSingletons.PhotoDeleteUi.copyBlockedLambda)
                // Only an error from this selection's deletion is shown here.
                progress?.error?.let { item { Text(it, color = TimerColors.error) } }
                if (running) item(content = ComposableSingletons.PhotoDeleteUi.progressLambda)
            }
        },
        confirmButton = {
            Button(
                onClick = { model.deletePhotos(photos) },
                enabled = !busy,
                colors = ButtonDefaults.buttonColors(
                    containerColor = TimerColors.error,
                    contentColor = TimerColors.onError
                )
            ) {
                Text(if (running) "正在删除…" else "确认删除 ${photoIds.size} 张")
            }
        },
        dismissButton = {
            TimerTextButton(onClick = dismiss, enabled = !running, content = ComposableSingletons.PhotoDeleteUi.cancelButtonLambda)
        }
    )
}

/**
 * One record's line in the delete dialog: whose photos and which stages go.
 */
@Composable
internal fun DeleteGroupItem(group: List<ExportPhoto>, photos: List<ExportPhoto>) {
    val record = group.first().record
    // The suffix is added only when the group covers every photo of the record; for example, 3
    // selected out of a record's 3 photos.
    val whole = if (group.size == record.photos.size) "，全部照片" else ""
    // The count is shown against the whole selection; for example, a group of 2 among 5 selected
    // photos reads "2 / 5".
    Text("${record.label} · ${group.size} / ${photos.size} 张$whole：${group.joinToString("、") { it.photo.moment.label }}", style = MaterialTheme.typography.bodyMedium)
}
