package cn.minezo.qinghe.timer

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.time.format.DateTimeFormatter

/**
 * The water screen and the two pages it links to; system back walks the same way as the back
 * arrows, so it never leaves the app from here.
 */
@Composable
fun WaterScreens(workspace: TimerWorkspace, now: Long, model: TimerViewModel, error: String?, modifier: Modifier = Modifier, close: () -> Unit) {
    var page by rememberSaveable { mutableStateOf("water") }
    Column(modifier) {
        when (page) {
            "history" -> WaterHistoryScreen(workspace.water, now, model, error) { page = "water" }
            "settings" -> WaterSettingsScreen(workspace, model) { page = "water" }
            else -> {
                BackHandler(onBack = close)
                WaterScreen(workspace.water, now, model, close) { page = it }
            }
        }
    }
}

@Composable
internal fun WaterTopBar(title: String, back: () -> Unit, description: String = "返回") {
    Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        WaterBack(back, description)
        Text(title, style = MaterialTheme.typography.titleLarge)
    }
}

@Composable
private fun ColumnScope.WaterScreen(water: WaterState, now: Long, model: TimerViewModel, close: () -> Unit, open: (String) -> Unit) {
    val busyMessage by model.busyMessageVisible.collectAsStateWithLifecycle()
    // Only the cup logged here can be undone, and only while it is still today's latest entry,
    // which is what undo accepts.
    var lastCup by rememberSaveable { mutableStateOf<String?>(null) }
    val today = water.today(now)
    val total = today.sumOf { it.ml }
    val paused = water.pausedDate == waterDate(now).toString()
    WaterTopBar("喝水", close, "返回计时")
    Column(
        Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        WaterPanel {
            WaterGlass(total / water.settings.goalMl.toFloat(), Modifier.size(160.dp).align(Alignment.CenterHorizontally))
            Text("$total ml", Modifier.testTag("water-total"), style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.SemiBold)
            Text("今日目标 ${water.settings.goalMl} ml", color = TimerColors.onSurfaceVariant)
            Button({ lastCup = model.drinkWater() }, Modifier.fillMaxWidth().heightIn(min = 54.dp).testTag("water-drink")) {
                WaterDrop(color = TimerColors.onPrimary)
                Text("喝了一杯 ${water.settings.cupMl} ml")
            }
            if (lastCup != null && today.lastOrNull()?.id == lastCup) {
                TimerTextButton({ lastCup?.let(model::undoWater); lastCup = null }, Modifier.testTag("water-undo")) { Text("撤销这杯") }
            }
        }
        WaterPanel {
            Text("今天的记录", style = MaterialTheme.typography.titleMedium)
            if (today.isEmpty()) Text("还没有记录", color = TimerColors.onSurfaceVariant)
            today.forEach { WaterEntryRow(it) }
        }
        WaterPanel {
            Text("最近 7 天", style = MaterialTheme.typography.titleMedium)
            water.week(now).forEach { day ->
                Row(Modifier.fillMaxWidth().testTag("water-day-${day.date}"), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(day.date.format(DateTimeFormatter.ofPattern("M/d")), Modifier.width(44.dp))
                    TimerProgressIndicator(Modifier.weight(1f)) { (day.total / day.goal.toFloat()).coerceAtMost(1f) }
                    Text("${day.total} ml", style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        if (water.settings.enabled) {
            TimerTextButton({ model.pauseWaterToday(!paused) }, Modifier.testTag("water-pause")) {
                Text(if (paused) "恢复今天的提醒" else "今天先不提醒")
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            TimerOutlinedButton({ open("history") }, Modifier.weight(1f).testTag("water-open-history")) { Text("饮水记录") }
            TimerOutlinedButton({ open("settings") }, Modifier.weight(1f).testTag("water-open-settings")) { Text("提醒设置") }
        }
    }
    if (busyMessage) BusyReminderMessage(model::dismissBusyMessage)
}

@Composable
private fun WaterEntryRow(entry: WaterEntry, modifier: Modifier = Modifier) {
    Row(modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Text(waterTime(entry.at), Modifier.weight(1f), color = TimerColors.onSurfaceVariant)
        Text("${entry.ml} ml", fontWeight = FontWeight.SemiBold)
    }
}

@Composable
private fun ColumnScope.WaterHistoryScreen(water: WaterState, now: Long, model: TimerViewModel, error: String?, back: () -> Unit) {
    var date by rememberSaveable { mutableStateOf(waterDate(now)) }
    var sheet by rememberSaveable { mutableStateOf(false) }
    var editing by rememberSaveable { mutableStateOf<String?>(null) }
    BackHandler(onBack = back)
    WaterTopBar("饮水记录", back)
    Column(
        Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        WaterHistoryHeader(water, date, now, { date = it }) { editing = null; sheet = true }
        WaterPanel {
            val rows = water.onDate(date)
            if (rows.isEmpty()) Text("这天还没有记录", color = TimerColors.onSurfaceVariant)
            rows.forEach { entry ->
                WaterEntryRow(entry, Modifier.clickable { editing = entry.id; sheet = true }.testTag("water-entry-${entry.id}"))
            }
        }
    }
    if (sheet) {
        WaterEntrySheet(
            water,
            water.entries.firstOrNull { it.id == editing },
            now,
            date,
            model,
            error,
            done = { model.message.value = it; sheet = false },
            close = { sheet = false },
        )
    }
}
