/*
 * Compose UI for the busy-reminder setting: a panel that shows an on/off switch, the two reminder
 * times and caller-supplied controls, plus a one-button message dialog. The caller owns all state,
 * passing values in and getting changes back through toggle, openNotifications and dismiss.
 */
package cn.minezo.qinghe.timer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The switch is disabled unless writable is true, and switchTag lets each caller give its switch
 * its own test tag. controls is drawn after the description text and before the notification
 * shortcut.
 */
@Composable
internal fun BusyReminderPanel(enabled: Boolean, morningMinute: Int, afternoonMinute: Int, writable: Boolean, notificationsAllowed: Boolean, switchTag: String, toggle: (Boolean) -> Unit, openNotifications: () -> Unit, controls: @Composable ColumnScope.() -> Unit) {
    WaterPanel {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("忙时小提醒", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            // The switch's content description reuses the title text, so screen readers announce
            // the same label that is shown.
            Switch(checked = enabled, onCheckedChange = toggle, enabled = writable, modifier = Modifier.testTag(switchTag).semantics { contentDescription = "忙时小提醒" })
        }
        // Both minute values are only formatted here through waterClock.
        Text("当天打开过 App，才会在 ${waterClock(morningMinute)} 和 ${waterClock(afternoonMinute)} 提醒你给自己留两分钟。错过的时段会跳过。", color = TimerColors.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        controls()
        // Notifications are off while the reminder is on: offer a shortcut to enable them
        if (enabled && !notificationsAllowed) {
            TimerTextButton(openNotifications, Modifier.testTag("busy-enable-notifications")) { Text("开启通知") }
        }
    }
}

/**
 * The confirm button and an outside dismissal both call dismiss, so the caller closes the dialog
 * in one place.
 */
@Composable
internal fun BusyReminderMessage(dismiss: () -> Unit) { AlertDialog(onDismissRequest = dismiss, confirmButton = { TimerTextButton(dismiss, Modifier.testTag("busy-message-close")) { Text("好") } }, title = { Text("忙时小提醒") }, text = { Text("两分钟不是定时任务，只是一句轻轻提醒。") }, modifier = Modifier.testTag("busy-message")) }
