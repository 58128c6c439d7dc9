/*
 * Shows one day of water records with day navigation, and a bottom sheet for adding, editing or
 * deleting a single entry. The header reads the chosen day's rows and goal from WaterState and
 * only reports a new date through its callback, so the caller owns the selected day. The sheet
 * keeps its form state in saveable state, checks the amount, and then calls the view model to save
 * or remove an entry. It closes itself through done only when that call returns true. Both the
 * header and the sheet use the same date picker, which limits choices to 30 days back from the
 * current water day.
 */
package cn.minezo.qinghe.timer

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

// Only dates from 30 days before the current water day up to now can be picked.
internal fun pickWaterDate(context: Context, date: LocalDate, now: Long, picked: (LocalDate) -> Unit) {
    // The dialog's months run from 0 to 11, while LocalDate's run from 1 to 12, so the callback
    // adds one and the initial value subtracts one; March is passed as 2 and comes back as 2 + 1.
    DatePickerDialog(
        context,
        { _, year, month, dayOfMonth -> picked(LocalDate.of(year, month + 1, dayOfMonth)) },
        date.year,
        date.monthValue - 1,
        date.dayOfMonth
    ).apply {
        // The earliest pickable moment is the start of the day, in the system zone, 30 days before
        // the day waterDate gives for now. The latest is now itself, so future dates stay
        // disabled.
        datePicker.minDate = waterDate(now).minusDays(30).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        datePicker.maxDate = now
    }.show()
}

/**
 * Shows the total, the row count and the goal for the given date; add only reports the tap and
 * does not open anything itself.
 */
@Composable
internal fun WaterHistoryHeader(
    water: WaterState,
    date: LocalDate,
    now: Long,
    change: (LocalDate) -> Unit,
    add: () -> Unit
) {
    val context = LocalContext.current
    val today = waterDate(now)
    val rows = water.onDate(date)
    WaterPanel {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The arrow is disabled once the date reaches today minus 30 days. With today on the
            // 31st, the 1st is the earliest day the arrow can reach, which matches the picker's
            // lower bound.
            TimerTextButton(
                onClick = { change(date.minusDays(1)) },
                modifier = Modifier.testTag("water-previous-day"),
                enabled = date > today.minusDays(30)
            ) { TimerAsset("back_arrow_sharp", "icon_water_say_ago", "前一天", 22.dp) }
            TimerTextButton(
                onClick = { pickWaterDate(context, date, now, change) },
                modifier = Modifier.testTag("water-date")
            ) {
                // The current water day is labelled as today rather than by its month and day.
                Text(
                    text = if (date == today) "今天" else date.format(DateTimeFormatter.ofPattern("M月d日")),
                    fontWeight = FontWeight.SemiBold
                )
            }
            // Stepping forward stops at today, so the header never shows a future day.
            TimerTextButton(
                onClick = { change(date.plusDays(1)) },
                modifier = Modifier.testTag("water-next-day"),
                enabled = date < today
            ) { TimerAsset("back_arrow_sharp", "icon_water_say_ago", "下一天", 22.dp) }
        }
        val total = rows.sumOf { it.ml }
        Text(
            "$total ml",
            style = MaterialTheme.typography.headlineLarge,
            fontWeight = FontWeight.SemiBold
        )
        // A goal stored for this date, keyed by its ISO string such as 2024-05-01, takes priority
        // over the default goal in settings.
        Text(
            "${rows.size} 次记录 · 当天目标 ${water.dailyGoals[date.toString()] ?: water.settings.goalMl} ml",
            style = MaterialTheme.typography.bodyMedium,
            color = TimerColors.onSurfaceVariant
        )
        TimerOutlinedButton(
            onClick = add,
            modifier = Modifier.fillMaxWidth().testTag("water-history-add")
        ) { Text("补记一笔") }
    }
}

/**
 * A null entry means a new record, so the delete action is hidden; otherwise the sheet edits that
 * entry and sends its id when saving.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun WaterEntrySheet(
    water: WaterState,
    entry: WaterEntry?,
    now: Long,
    initialDate: LocalDate,
    model: TimerViewModel,
    error: String?,
    done: (String) -> Unit,
    close: () -> Unit
) {
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current
    // Starts from the existing amount when editing, or the configured cup size for a new record.
    var amountText by rememberSaveable { mutableStateOf(entry?.ml?.toString() ?: water.settings.cupMl.toString()) }
    // Without an entry, the sheet joins initialDate with the current clock time. Opening yesterday
    // at 14:05 gives yesterday 14:05.
    val initialTime = entry?.at ?: initialDate.atTime(Instant.ofEpochMilli(now).atZone(ZoneId.systemDefault()).toLocalTime())
        .atZone(ZoneId.systemDefault())
        .toInstant()
        .toEpochMilli()
    var chosenAt by rememberSaveable { mutableLongStateOf(initialTime) }
    // True only for a new record on the current water day. While it is set, saving uses the clock
    // at the moment of the tap instead of chosenAt, so a sheet left open does not store the time
    // it was opened.
    var timeIsNow by rememberSaveable {
        mutableStateOf(entry == null && initialDate == waterDate(now))
    }
    var confirmingDelete by rememberSaveable { mutableStateOf(false) }
    var validationError by rememberSaveable { mutableStateOf<String?>(null) }
    // This is recomputed from chosenAt on each recomposition, so both pickers start from the
    // latest choice.
    val selectedTime = Instant.ofEpochMilli(chosenAt).atZone(ZoneId.systemDefault())
    // Skipping the partial state opens the sheet fully at once.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = close,
        modifier = Modifier.testTag("water-entry-sheet"),
        sheetState = sheetState,
        containerColor = TimerColors.surface,
    ) {
        // The IME padding and scrolling keep the save button reachable while the keyboard is up.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(start = 24.dp, end = 24.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    if (entry == null) "记录一杯水" else "修改饮水记录",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.SemiBold
                )
                TimerTextButton(close) { Text("关闭") }
            }
            Text(
                "每一杯，都按实际喝下的量记录。",
                style = MaterialTheme.typography.bodySmall,
                color = TimerColors.onSurfaceVariant
            )
            // Any edit clears the local validation message, so a stale message is not left beside
            // new input.
            OutlinedTextField(
                value = amountText,
                onValueChange = {
                    amountText = it
                    validationError = null
                },
                modifier = Modifier.fillMaxWidth().testTag("water-entry-amount"),
                singleLine = true,
                label = { Text("饮水量") },
                suffix = { Text("ml") },
                colors = timerTextFieldColors(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { focusManager.clearFocus() })
            )
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A chip shows as selected only when the text equals its value exactly, so a typed
                // 250 leaves every chip unselected.
                listOf(100, 200, 300, 500).forEach { value ->
                    FilterChip(
                        selected = amountText == value.toString(),
                        onClick = {
                            amountText = value.toString()
                            validationError = null
                            focusManager.clearFocus()
                        },
                        label = { Text("$value ml") }
                    )
                }
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // The picker gets a fresh clock reading rather than the now parameter, so its
                // upper bound reflects the moment of the tap. Picking a day keeps the selected
                // time of day and only replaces the date.
                OutlinedButton(
                    onClick = {
                        focusManager.clearFocus()
                        pickWaterDate(context, selectedTime.toLocalDate(), System.currentTimeMillis()) { date ->
                            chosenAt = date.atTime(selectedTime.toLocalTime()).atZone(ZoneId.systemDefault())
                                .toInstant().toEpochMilli()
                            // Any manual date or time choice clears the now flag, so save then
                            // uses chosenAt.
                            timeIsNow = false
                        }
                    },
                    modifier = Modifier.weight(1f).heightIn(min = 56.dp)
                        .testTag("water-entry-date"),
                    shape = RoundedCornerShape(14.dp)
                ) {
                    Text(
                        if (timeIsNow) "今天" else selectedTime.format(DateTimeFormatter.ofPattern("M月d日")),
                        color = TimerAccentInk
                    )
                }
                OutlinedButton(
                    onClick = {
                        focusManager.clearFocus()
                        TimePickerDialog(context, { _, hour, minute ->
                            chosenAt = selectedTime.withHour(hour).withMinute(minute).withSecond(0).withNano(0)
                                .toInstant().toEpochMilli()
                            timeIsNow = false
                        }, selectedTime.hour, selectedTime.minute, true).show()
                    },
                    modifier = Modifier.weight(1f).heightIn(min = 56.dp)
                        .testTag("water-entry-time"),
                    shape = RoundedCornerShape(14.dp)
                ) {
                    Text(if (timeIsNow) "现在" else waterTime(chosenAt), color = TimerAccentInk)
                }
            }
            Text(
                "支持补记最近 30 天；点日期和时间可调整。",
                style = MaterialTheme.typography.bodySmall,
                color = TimerColors.onSurfaceVariant
            )
            (validationError ?: error)?.let {
                // The local validation message is shown in place of the error passed in while both
                // exist.
                Text(it, color = TimerColors.error)
            }
            // Saving stays disabled while the store reports a read error.
            val canSave = model.store.readError == null
            Button(
                onClick = {
                    focusManager.clearFocus()
                    val amount = amountText.trim().toIntOrNull()
                    if (amount == null || amount !in 10..2_000) {
                        // The text is trimmed before parsing, and the range is inclusive: "2000"
                        // and " 10 " pass, while "5", "2500" or "abc" set this message without
                        // calling the model.
                        validationError = "请输入 10～2000 ml 的整数"
                    } else if (model.saveWaterEntry(amount, if (timeIsNow) System.currentTimeMillis() else chosenAt, entry?.id)) {
                        done(if (entry == null) "已记录 $amount ml" else "记录已更新")
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 54.dp)
                    .testTag("water-entry-save"),
                enabled = canSave,
                shape = RoundedCornerShape(16.dp)
            ) {
                Text(if (entry == null) "保存这杯" else "保存修改")
            }
            // Delete only asks for confirmation here; removal happens in the dialog below.
            if (entry != null) {
                TimerTextButton(
                    onClick = {
                        focusManager.clearFocus()
                        confirmingDelete = true
                    },
                    modifier = Modifier.fillMaxWidth().testTag("water-entry-delete"),
                    colors = ButtonDefaults.textButtonColors(contentColor = TimerColors.error)
                ) { Text("删除这杯记录") }
            }
        }
    }

    // The dialog sits outside the sheet and closes through done only when removeWaterEntry returns
    // true. Dismissing it just clears the flag and leaves the sheet open.
    if (confirmingDelete && entry != null) {
        AlertDialog(
            onDismissRequest = { confirmingDelete = false },
            confirmButton = {
                TimerTextButton(
                    onClick = {
                        if (model.removeWaterEntry(entry.id)) done("记录已删除")
                    },
                    modifier = Modifier.testTag("water-confirm-delete"),
                    colors = ButtonDefaults.textButtonColors(contentColor = TimerColors.error)
                ) { Text("删除") }
            },
            dismissButton = { TimerTextButton(onClick = { confirmingDelete = false }) { Text("再想想") } },
            title = { Text("删除这条饮水记录？") },
            text = { Text("${entry.date} ${waterTime(entry.at)} · ${entry.ml} ml\n删除后会重新计算当天饮水量。") }
        )
    }
}
