package cn.minezo.qinghe.timer

import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/**
 * The board's menu; it only names the settings dialog to open, so the dialogs can stay up on
 * every screen.
 */
@Composable
fun TimerBoardMenu(open: (String) -> Unit) {
    var expanded by remember { mutableStateOf(false) }
    Box {
        IconButton(onClick = { expanded = true }, modifier = Modifier.testTag("board-menu")) {
            Icon(Icons.Filled.MoreVert, contentDescription = "更多")
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            DropdownMenuItem(text = { Text("主题颜色") }, onClick = { expanded = false; open("theme") })
            DropdownMenuItem(text = { Text("软件更新") }, onClick = { expanded = false; open("update") })
        }
    }
}

/**
 * The theme and update dialogs, and the automatic update prompt, which may arrive on any screen
 * since the check runs at every resume; its 打开检查 opens the same update dialog.
 */
@Composable
fun TimerSettingsDialogs(
    dialog: String?,
    workspace: TimerWorkspace,
    error: String?,
    model: TimerViewModel,
    updates: TimerUpdateViewModel,
    show: (String?) -> Unit,
) {
    val status by updates.state.collectAsStateWithLifecycle()
    when (dialog) {
        "theme" -> TimerThemeDialog(workspace.appearance, error, model::saveAppearance) { show(null) }
        "update" -> TimerUpdateDialog(model, updates) { show(null) }
    }
    // The update dialog clears this prompt when it opens, so 打开检查 only needs to open it.
    status.automaticPrompt?.let { TimerUpdatePrompt(it, updates::dismissAutomaticPrompt) { show("update") } }
}
