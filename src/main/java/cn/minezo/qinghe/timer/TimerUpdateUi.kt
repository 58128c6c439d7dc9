/*
 * Compose UI for checking, downloading and installing an app update, plus a prompt for a release
 * found without the user asking. TimerUpdateDialog reads TimerUpdateViewModel's state flow to
 * choose what to show: a check button, a progress bar with cancel, a download button or an install
 * button. It also reads TimerViewModel's workspace and file-job flows so that installing is held
 * back while a timer runs or photo work is in progress. The typed address lives in saveable local
 * state and is compared with the source of the last check, so download and install stay disabled
 * once the address is edited. TimerUpdatePrompt only shows release details and hands its two
 * buttons to the caller's callbacks.
 */
package cn.minezo.qinghe.timer

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch

/**
 * Dismissing by any route (outside tap, back, or the bottom button) first cancels the update job
 * when status.busy is true, and only then calls dismiss.
 */
@Composable
fun TimerUpdateDialog(
    model: TimerViewModel,
    updates: TimerUpdateViewModel,
    dismiss: () -> Unit,
) {
    val status by updates.state.collectAsStateWithLifecycle()
    // Runs on first composition and again whenever automaticPrompt changes, calling
    // dismissAutomaticPrompt each time, so an automatic prompt is not left pending while this
    // dialog is open.
    LaunchedEffect(status.automaticPrompt) { updates.dismissAutomaticPrompt() }
    val workspace by model.state.collectAsStateWithLifecycle()
    val photoExport by model.photoExport.collectAsStateWithLifecycle()
    val photoDeletion by model.photoDeletion.collectAsStateWithLifecycle()
    val deletingTimer by model.deletingTimer.collectAsStateWithLifecycle()
    // The initial value comes from preferredUpdateAddress(workspace.updateUrl) on first
    // composition only. After that, rememberSaveable keeps the user's edits across recreation, and
    // later changes to updateUrl do not overwrite them.
    var address by rememberSaveable { mutableStateOf(preferredUpdateAddress(workspace.updateUrl)) }
    var advanced by rememberSaveable { mutableStateOf(false) }
    // Kept as a MutableState object rather than only a delegate because the object itself is
    // passed to TimerUpdateDialogInstallClosure. Plain remember means it is not restored after
    // recreation and starts again as false.
    val installState = remember { mutableStateOf(false) }
    var installing by installState
    var message by rememberSaveable { mutableStateOf<String?>(null) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // True when at least one timer is in the RUNNING phase; one running timer among many is enough
    // to block installing.
    val timerRunning = workspace.timers.any { it.phase == Phase.RUNNING }
    // Comparing with == true treats a null export or deletion job as idle, so only a job that
    // exists and is running counts as busy.
    val filesBusy = photoExport?.running == true || photoDeletion?.running == true || deletingTimer
    // If updateAddress throws on malformed input, runCatching turns that into false. Example:
    // after a check of address A, editing the field to B makes this false, which disables download
    // and install and shows the re-check notice.
    val addressMatches = runCatching { updateAddress(address).toString() == status.source }
        .getOrDefault(false)
    Dialog(
        onDismissRequest = { if (status.busy) updates.cancel(); dismiss() },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth().fillMaxHeight(0.90f).padding(16.dp),
            shape = MaterialTheme.shapes.extraLarge,
        ) {
            Column(modifier = Modifier.padding(20.dp)) {
                Text("软件更新", style = MaterialTheme.typography.headlineSmall)
                // weight(1f) gives the scrolling content whatever height is left, so the close
                // button below stays outside the scroll area and always visible.
                Column(
                    modifier = Modifier.weight(1f)
                        .verticalScroll(rememberScrollState())
                        .testTag("update-content"),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    Spacer(Modifier.height(4.dp))
                    Text(text = "当前版本 ${BuildConfig.VERSION_NAME}")
                    Text(
                        text = if (address == "https://updates.example/latest.json")
                            "进入软件时会自动检查新版本，也可以在这里手动检查。"
                        else "当前使用自定义更新来源。",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Text(
                        text = "计时和照片仍只保存在本机，检查更新不会上传这些内容。",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    if (status.busy) {
                        // A determinate bar is shown only while downloading with release metadata
                        // present; other busy phases get an indeterminate bar.
                        if (status.downloading && status.release != null) {
                            TimerProgressIndicator(
                                modifier = Modifier.fillMaxWidth(),
                                progress = { (status.received.toFloat() / status.release!!.size)
                                    .coerceIn(0f, 1f) },
                            )
                            // Dividing by 1,048,576 converts bytes to MiB shown with one decimal,
                            // so 5,242,880 bytes prints as 5.0.
                            Text("已下载 ${"%.1f".format(status.received / 1_048_576.0)} / ${"%.1f".format(status.release!!.size / 1_048_576.0)} MB")
                        } else {
                            TimerProgressIndicator(modifier = Modifier.fillMaxWidth())
                        }
                        TimerOutlinedButton(
                            onClick = updates::cancel,
                            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                        ) { Text("取消") }
                    } else {
                        Button(
                            onClick = { message = null; updates.check(address) },
                            enabled = !installing && address.isNotBlank(),
                            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)
                                .testTag("check-update"),
                        ) { Text("检查更新") }
                    }
                    status.message?.let {
                        Text(
                            it,
                            modifier = Modifier.testTag("update-message"),
                        )
                    }
                    status.error?.let {
                        Text(it, color = MaterialTheme.colorScheme.error,
                            modifier = Modifier.testTag("update-error"))
                    }
                    status.release?.let { release ->
                        val urlChangedAfterCheck = !addressMatches
                        // The size line uses the same bytes-to-MiB conversion as the download
                        // progress text.
                        Text(
                            "版本 ${release.versionName} · ${"%.1f".format(release.size / 1_048_576.0)} MB",
                            style = MaterialTheme.typography.titleMedium,
                        )
                        if (release.notes.isNotBlank()) Text(release.notes)
                        if (urlChangedAfterCheck) Text("地址已修改，请重新检测。")
                        // With no downloaded apk yet, the download button is offered. It is
                        // enabled only when the current address still matches the checked source.
                        if (status.apk == null) Button(
                            onClick = updates::download,
                            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)
                                .testTag("download-update"),
                            enabled = !status.busy && addressMatches,
                        ) { Text("下载新版本") }
                        else {
                            // Downloading stays allowed while a timer runs; only the install
                            // button below is blocked by these two conditions.
                            if (timerRunning) Text("还有患者正在留针，请完成起针后再安装。现在可以先下载。")
                            if (filesBusy) Text("请等待照片处理完成后再安装。")
                            Button(
                                onClick = {
                                    when {
                                        // Without permission to install packages, the system
                                        // screen for unknown app sources is opened for this
                                        // package instead of installing. If startActivity throws,
                                        // for example because no activity handles the intent, the
                                        // error goes to updates.fail so it appears in
                                        // status.error.
                                        !context.packageManager.canRequestPackageInstalls() ->
                                            runCatching {
                                                context.startActivity(Intent(
                                                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                                    Uri.parse("package:${context.packageName}")
                                                ))
                                            }.onSuccess {
                                                // Set only on success and kept locally, so the hint
                                                // survives recreation but is cleared by the next
                                                // check or address edit.
                                                message = "允许安装后返回这里，再点击安装更新。"
                                            }.onFailure {
                                                updates.fail("请在系统设置中允许清和针灸计时安装应用，再重试")
                                            }
                                        else -> {
                                            // Set before launching so the button disables and its
                                            // label changes at once; the launched closure receives
                                            // installState along with updates and context.
                                            installing = true
                                            scope.launch(block = TimerUpdateDialogInstallClosure(updates, context, installState))
                                        }
                                    }
                                },
                                enabled = addressMatches && !timerRunning && !filesBusy &&
                                    !installing && !status.busy,
                                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)
                                    .testTag("install-update"),
                            ) { Text(if (installing) "正在核对安装包…" else "安装更新") }
                            Text(
                                "系统会再次确认安装。直接覆盖安装可保留记录和照片，请勿先卸载。",
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                    // Shows the local hint, separate from status.message, which comes from the
                    // view model.
                    message?.let { Text(it) }
                    TimerTextButton(
                        onClick = { advanced = !advanced },
                        modifier = Modifier.heightIn(min = 48.dp)
                            .testTag("update-source-settings"),
                    ) { Text(if (advanced) "收起更新来源" else "更新来源设置") }
                    if (advanced) {
                        Text(
                            "通常无需修改。仅在需要备用更新入口时填写。",
                            style = MaterialTheme.typography.bodySmall,
                        )
                        OutlinedTextField(
                            value = address,
                            onValueChange = { address = it; message = null },
                            enabled = !status.busy && !installing,
                            label = { Text("更新信息地址") },
                            placeholder = { Text("https://updates.example/latest.json") },
                            maxLines = 5,
                            minLines = 2,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                            modifier = Modifier.fillMaxWidth().testTag("update-address"),
                            colors = timerTextFieldColors(),
                        )
                        // Restoring the default sets only the local field. Download and install
                        // become available again only if the last check used that same source.
                        TimerOutlinedButton(
                            onClick = {
                                address = "https://updates.example/latest.json"
                                message = null
                            },
                            enabled = !status.busy && !installing,
                            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)
                                .testTag("restore-update-source"),
                        ) { Text("恢复默认更新来源") }
                    }
                    Spacer(Modifier.height(4.dp))
                }
                // The label warns that closing while busy stops the running job; the click does
                // the same cancel-then-dismiss as onDismissRequest.
                TimerTextButton(
                    onClick = { if (status.busy) updates.cancel(); dismiss() },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)
                        .testTag("close-updates"),
                ) { Text(if (status.busy) "停止并关闭" else "关闭") }
            }
        }
    }
}

/**
 * Dismissing outside the dialog calls later, the same callback as the dismiss button. Long release
 * notes scroll inside a column capped at 320 dp, so the buttons stay visible.
 */
@Composable
fun TimerUpdatePrompt(
    release: TimerRelease,
    later: () -> Unit,
    open: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = later,
        title = { Text("发现新版本") },
        modifier = Modifier.testTag("automatic-update-prompt"),
        text = {
            Column(
                modifier = Modifier.heightIn(max = 320.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text("新版本 ${release.versionName} · 当前 ${BuildConfig.VERSION_NAME}")
                if (release.notes.isNotBlank()) Text(release.notes)
                Text("可稍后更新，不影响继续计时。")
            }
        },
        confirmButton = {
            Button(onClick = open,
                modifier = Modifier.heightIn(min = 48.dp).testTag("open-automatic-update")
            ) {
                Text("打开检查")
            }
        },
        dismissButton = {
            TimerTextButton(onClick = later,
                modifier = Modifier.heightIn(min = 48.dp).testTag("later-automatic-update")
            ) {
                Text("稍后")
            }
        },
    )
}
