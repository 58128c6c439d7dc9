package cn.minezo.qinghe.timer

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/**
 * The new record form. It starts from the saved defaults, and create saves what it used as the
 * next defaults.
 */
@Composable
fun NewRecordForm(defaults: TimerSettings, model: TimerViewModel, close: () -> Unit) {
    var label by rememberSaveable { mutableStateOf("") }
    var input by rememberSaveable { mutableStateOf(mapOf<String, String>()) }
    var minutes by rememberSaveable { mutableStateOf(defaults.minutes.toString()) }
    var insertion by rememberSaveable { mutableStateOf(defaults.photographAfterInsertion) }
    var removal by rememberSaveable { mutableStateOf(defaults.photographAfterRemoval) }
    var problem by rememberSaveable { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("新建记录", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
            TimerTextButton(close) { Text("取消") }
        }
        OutlinedTextField(label, { label = it }, Modifier.fillMaxWidth().testTag("record-label"), label = { Text("床号或患者称呼") }, singleLine = true, colors = timerTextFieldColors())
        SiteInput(input) { input = it; problem = null }
        Text("留针时间", style = MaterialTheme.typography.titleSmall)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            presetTimerMinutes.forEach { preset ->
                FilterChip(minutes == preset.toString(), { minutes = preset.toString(); problem = null }, label = { Text("$preset 分钟") })
            }
        }
        OutlinedTextField(
            minutes, { minutes = it; problem = null }, Modifier.fillMaxWidth().testTag("record-minutes"),
            label = { Text("分钟（${timerMinuteRange.first}～${timerMinuteRange.last}）") }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), colors = timerTextFieldColors(),
        )
        SwitchRow("留针后补拍进针照片", insertion) { insertion = it }
        SwitchRow("起针后拍照", removal) { removal = it }
        problem?.let { Text(it, color = TimerColors.error, modifier = Modifier.testTag("record-problem")) }
        Button(
            onClick = {
                val chosen = timerMinutesOrNull(minutes)
                val entries = runCatching { siteNeedlesFromInput(input) }
                problem = entries.exceptionOrNull()?.message ?: if (chosen == null) "请输入 1～999 的整数分钟" else null
                if (problem == null) {
                    model.create(label, entries.getOrThrow(), defaults.copy(minutes = chosen!!, photographAfterInsertion = insertion, photographAfterRemoval = removal))
                    if (model.selected.value != null) close()
                }
            },
            modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp).testTag("create-record"),
        ) { Text("创建记录") }
    }
}

@Composable
private fun SwitchRow(label: String, checked: Boolean, change: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(checked, change)
    }
}

/**
 * Body sites as chips, each chosen one with its needle count, and custom sites added or renamed
 * through updateCustomSiteInput; the map is what siteNeedlesFromInput reads.
 */
@Composable
fun SiteInput(input: Map<String, String>, change: (Map<String, String>) -> Unit) {
    var editing by rememberSaveable { mutableStateOf<String?>(null) }
    var name by rememberSaveable { mutableStateOf("") }
    var count by rememberSaveable { mutableStateOf("") }
    var problem by rememberSaveable { mutableStateOf<String?>(null) }
    Text("部位与针数（可不填）", style = MaterialTheme.typography.titleSmall)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        BodySite.entries.forEach { site ->
            FilterChip(
                site.name in input,
                { change(if (site.name in input) input - site.name else input + (site.name to "")) },
                label = { Text(site.label) },
                modifier = Modifier.testTag("site-${site.name}"),
            )
        }
        input.keys.filter(::isCustomSiteKey).forEach { key ->
            FilterChip(editing == key, {
                editing = key; name = siteInputLabel(key); count = input.getValue(key); problem = null
            }, label = { Text(siteInputLabel(key)) })
        }
    }
    input.keys.filterNot(::isCustomSiteKey).forEach { key ->
        OutlinedTextField(
            input.getValue(key), { change(input + (key to it)) }, Modifier.fillMaxWidth().testTag("site-count-$key"),
            label = { Text("${siteInputLabel(key)} 针数") }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), colors = timerTextFieldColors(),
        )
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(name, { name = it; problem = null }, Modifier.weight(2f).testTag("custom-site-name"), label = { Text("自定义部位") }, singleLine = true, colors = timerTextFieldColors())
        OutlinedTextField(
            count, { count = it; problem = null }, Modifier.weight(1f).testTag("custom-site-count"), label = { Text("针数") }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), colors = timerTextFieldColors(),
        )
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        TimerOutlinedButton({
            runCatching { updateCustomSiteInput(input, editing, name, count) }
                .onSuccess { change(it); editing = null; name = ""; count = ""; problem = null }
                .onFailure { problem = it.message }
        }, Modifier.testTag("custom-site-save")) { Text(if (editing == null) "添加部位" else "保存部位") }
        editing?.let { key ->
            TimerTextButton({ change(input - key); editing = null; name = ""; count = "" }) { Text("移除") }
        }
    }
    problem?.let { Text(it, color = TimerColors.error) }
}

/**
 * One record by its phase: start or cancel while preparing, the countdown and its reminders while
 * running, the after-photo step, and the history view with deletion.
 */
@Composable
fun RecordScreen(timer: ProcedureTimer, now: ClockReading, model: TimerViewModel) {
    val deleting by model.deletingTimer.collectAsStateWithLifecycle()
    var editing by rememberSaveable(timer.id) { mutableStateOf<Map<String, String>?>(null) }
    var extension by rememberSaveable(timer.id) { mutableStateOf("5") }
    var confirmDelete by rememberSaveable(timer.id) { mutableStateOf(false) }
    var camera by rememberSaveable(timer.id) { mutableStateOf<PhotoMoment?>(null) }
    var viewing by rememberSaveable(timer.id) { mutableStateOf<String?>(null) }
    var album by rememberSaveable(timer.id) { mutableStateOf(false) }
    camera?.let {
        TimerCamera(model, timer.id, it) { camera = null }
        return
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            WaterBack({ model.select(null) })
            Text(timer.label, Modifier.weight(1f), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
            Text(phaseText(timer, now))
        }
        Text(timer.siteSummary.ifBlank { "未记录部位" }, color = TimerColors.onSurfaceVariant)
        when (timer.phase) {
            Phase.PREPARE -> {
                Button({ camera = PhotoMoment.BEFORE }, Modifier.fillMaxWidth().testTag("take-BEFORE")) { Text("拍针前照，开始计时") }
                Button({ model.start(timer.id, skipBefore = true) }, Modifier.fillMaxWidth().testTag("skip-before")) { Text("跳过针前照，开始计时") }
                TimerTextButton({ model.cancelPreparation(timer.id) }, Modifier.testTag("cancel-preparation")) { Text("取消这次准备") }
            }
            Phase.RUNNING -> {
                Text(countdown(timer.remaining(now)), Modifier.testTag("record-countdown"), style = MaterialTheme.typography.displayMedium, color = if (timer.remaining(now) > 0) TimerAccentInk else TimerColors.error)
                Text("起针时间 ${waterTime(timer.removalAt(now))}")
                val due = timer.due(now)
                timer.pending(now).forEach { event ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        val left = timer.reminderRemaining(event, now)
                        Text("${event.label} · ${if (left > 0) "还有 ${countdown(left)}" else "已到时"}", Modifier.weight(1f), color = if (event in due) TimerColors.error else TimerColors.onSurface)
                        if (event in due && event.id !in timer.muted) TimerTextButton({ model.silence(timer.id, event.id) }, Modifier.testTag("silence-${event.id}")) { Text("静音") }
                    }
                }
                if (timer.settings.photographAfterInsertion && !timer.photoSatisfied(PhotoMoment.INSERTED)) {
                    Button({ camera = PhotoMoment.INSERTED }, Modifier.fillMaxWidth().testTag("take-INSERTED")) { Text("拍进针后照片") }
                    TimerOutlinedButton({ model.skipPhoto(timer.id, PhotoMoment.INSERTED) }, Modifier.fillMaxWidth().testTag("skip-inserted")) { Text("跳过进针后照片") }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        extension, { extension = it }, Modifier.weight(1f).testTag("extend-minutes"), label = { Text("延长分钟") }, singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), colors = timerTextFieldColors(),
                    )
                    TimerOutlinedButton({ timerMinutesOrNull(extension)?.let { model.extend(timer.id, it) } ?: model.report("请输入 1～999 的整数分钟") }, Modifier.testTag("extend")) { Text("延长") }
                }
                Button({ model.finish(timer.id) }, Modifier.fillMaxWidth().heightIn(min = 52.dp).testTag("finish")) { Text("起针") }
            }
            Phase.AFTER_PHOTO -> {
                Text("已起针，请拍起针后照片。")
                Button({ camera = PhotoMoment.AFTER }, Modifier.fillMaxWidth().testTag("take-AFTER")) { Text("拍起针后照片") }
                TimerOutlinedButton({ model.skipPhoto(timer.id, PhotoMoment.AFTER) }, Modifier.fillMaxWidth().testTag("skip-after")) { Text("跳过起针后照片") }
            }
            Phase.FINISHED, Phase.CANCELLED -> {
                if (timer.startedWall > 0) Text("开始 ${timerDateTime(timer.startedWall)}")
                timer.finishedAt?.let { Text("结束 ${timerDateTime(it)}") }
                Text("照片 ${timer.photos.size} 张")
                TimerTextButton(
                    { confirmDelete = true }, Modifier.testTag("delete-record"), enabled = !deleting,
                    colors = ButtonDefaults.textButtonColors(contentColor = TimerColors.error),
                ) { Text("删除这条记录") }
            }
        }
        if (timer.photos.isNotEmpty()) {
            Row(horizontalArrangement = Arrangement.spacedBy(TimerSpacing.Small)) {
                timer.photos.forEach { photo ->
                    PhotoThumbnail(photo, Modifier.size(88.dp).clickable { viewing = photo.id }.testTag("thumbnail-${photo.moment}"))
                }
            }
            TimerTextButton({ album = true }, Modifier.testTag("record-album")) { Text("照片管理") }
        }
        if (timer.active) {
            val draft = editing
            if (draft == null) {
                TimerTextButton({ editing = siteInputs(timer.siteNeedles.orEmpty()) }, Modifier.testTag("edit-sites")) { Text("修改部位和针数") }
            } else {
                SiteInput(draft) { editing = it }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button({
                        runCatching { siteNeedlesFromInput(draft) }.onFailure { model.report(it.message ?: "部位填写有误") }
                            .onSuccess { if (model.edit(timer.id, it)) editing = null }
                    }, Modifier.testTag("save-sites")) { Text("保存部位") }
                    TimerTextButton({ editing = null }) { Text("取消") }
                }
            }
        }
    }
    timer.photos.firstOrNull { it.id == viewing }?.let { StoredPhotoDialog(it) { viewing = null } }
    if (album) PhotoAlbumDialog(model, timer.id) { album = false }
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("删除这条记录？") },
            text = { Text("记录和它的 ${timer.photos.size} 张照片都会从本机删除，无法恢复。") },
            confirmButton = {
                TimerTextButton({ confirmDelete = false; model.delete(timer.id) }, Modifier.testTag("confirm-delete"), enabled = !deleting) { Text("删除") }
            },
            dismissButton = { TimerTextButton({ confirmDelete = false }) { Text("保留") } },
        )
    }
}
