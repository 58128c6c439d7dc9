package cn.minezo.qinghe.timer

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.delay

@Composable
fun TimerApp(model: TimerViewModel, updates: TimerUpdateViewModel) {
    val workspace by model.state.collectAsStateWithLifecycle()
    val error by model.error.collectAsStateWithLifecycle()
    val notice by model.notice.collectAsStateWithLifecycle()
    val selected by model.selected.collectAsStateWithLifecycle()
    val guideVisible by model.reminderGuideVisible.collectAsStateWithLifecycle()
    var creating by rememberSaveable { mutableStateOf(false) }
    var album by rememberSaveable { mutableStateOf(false) }
    val waterRequested by model.waterRequested.collectAsStateWithLifecycle()
    var water by rememberSaveable { mutableStateOf(false) }
    // A tapped water or busy notification asks through the model; the request is taken once.
    LaunchedEffect(waterRequested) { if (waterRequested) { water = true; model.consumeWaterRequest() } }
    var settings by rememberSaveable { mutableStateOf<String?>(null) }
    val context = LocalContext.current
    var now by remember { mutableStateOf(context.readClock()) }
    LaunchedEffect(Unit) {
        while (true) {
            delay(1_000)
            now = context.readClock()
        }
    }
    val record = workspace.timers.firstOrNull { it.id == selected }
    MaterialTheme(colorScheme = timerColorScheme(workspace.appearance)) {
        Surface(Modifier.fillMaxSize(), color = TimerColors.background) {
            Column(Modifier.fillMaxSize().safeDrawingPadding()) {
                TimerMessages(error, notice)
                when {
                    record != null -> {
                        BackHandler { model.select(null) }
                        RecordScreen(record, now, model)
                    }
                    water -> WaterScreens(workspace, now.wall, model, error, Modifier.weight(1f)) { water = false }
                    creating -> {
                        BackHandler { creating = false }
                        NewRecordForm(workspace.settings, model) { creating = false }
                    }
                    else -> {
                        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text("清和针灸计时", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
                            val cards = workspace.boardView == BoardView.CARDS
                            TimerTextButton({ model.setBoardView(if (cards) BoardView.OVERVIEW else BoardView.CARDS) }, Modifier.testTag("board-view")) {
                                Text(if (cards) "概览" else "卡片")
                            }
                            TimerTextButton({ album = true }, Modifier.testTag("board-album")) { Text("照片") }
                            TimerTextButton({ water = true }, Modifier.testTag("open-water")) { Text("喝水") }
                            Button({ creating = true }, Modifier.testTag("new-record")) { Text("新建记录") }
                            TimerBoardMenu { settings = it }
                        }
                        if (workspace.reminderSetup.confirmedAt == null && !workspace.reminderSetup.cardDismissed) ReminderCard(model)
                        TimerBoard(workspace, now, model, Modifier.weight(1f))
                        if (album) PhotoAlbumDialog(model, null) { album = false }
                        val offDuty = workspace.isOffDuty(now.wall)
                        OffDutyFooter(offDuty, workspace.timers.count { it.phase == Phase.RUNNING }, model.store.readError == null) { model.setOffDutyToday(!offDuty) }
                    }
                }
                TimerSettingsDialogs(settings, workspace, error, model, updates) { settings = it }
            }
        }
        if (guideVisible || workspace.reminderSetup.guideOpen) ReminderGuide(model, workspace, now.wall)
    }
}

/**
 * The shared error and notice, shown on every screen.
 */
@Composable
fun TimerMessages(error: String?, notice: String?) {
    error?.let { Text(it, Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp).testTag("timer-error"), color = TimerColors.error) }
    notice?.let { Text(it, Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp).testTag("timer-notice"), color = TimerAccentInk) }
}
