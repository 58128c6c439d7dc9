/*
 * Renders a full-width footer strip that shows whether personal reminders are paused for the day
 * and offers a button to switch that state. OffDutyFooter picks the layout and builds the button,
 * ShiftStatus supplies the status text, and ShiftStatus draws SunsetMark on a Canvas. The footer
 * keeps no state of its own. The button only invokes change, and the labels, message and
 * background follow whatever offDuty and runningCount the caller passes on the next composition.
 */
package cn.minezo.qinghe.timer

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * runningCount only matters while offDuty is true, where it feeds the secondary line. When enabled
 * is false the button stays visible but cannot be pressed.
 */
@Composable
fun OffDutyFooter(
    offDuty: Boolean,
    runningCount: Int,
    enabled: Boolean,
    change: () -> Unit,
) {
    // Animates between the two container colors whenever offDuty changes instead of snapping. The
    // label only names the animation for tooling.
    val background by animateColorAsState(
        if (offDuty) TimerColors.primaryContainer else TimerColors.surfaceContainerLow,
        label = "shift-background",
    )
    BoxWithConstraints(
        modifier =
            Modifier
                .fillMaxWidth()
                .background(background)
                .padding(horizontal = 14.dp, vertical = 6.dp),
    ) {
        // Stack the action below the status when text is enlarged or space is narrow
        val stacked = LocalDensity.current.fontScale > 1.35f || maxWidth < 260.dp
        // The button is defined once as a lambda so both layout branches reuse it, along with its
        // 48dp minimum touch height and test tag.
        val action: @Composable () -> Unit = {
            TextButton(
                onClick = change,
                modifier = Modifier
                    .heightIn(min = 48.dp)
                    .testTag("off-duty-action"),
                enabled = enabled,
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.textButtonColors(contentColor = TimerAccentInk),
            ) {
                Text(
                    if (offDuty) "恢复提醒" else "今天下班了",
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
        // Both thresholds are strict. With fontScale 1.3 and a width of 320dp the footer stays a
        // row, while a fontScale of 1.5 or a width of 240dp stacks it. Exactly 1.35 or exactly
        // 260dp still gives a row.
        if (stacked) {
            Column(Modifier.fillMaxWidth().padding(top = 6.dp)) {
                ShiftStatus(offDuty, runningCount)
                // End alignment right-aligns the button beneath the full-width status.
                Box(Modifier.align(Alignment.End)) { action() }
            }
        } else {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weight gives the status all the remaining width, so the button keeps its
                // natural size at the row's end.
                ShiftStatus(offDuty, runningCount, Modifier.weight(1f))
                action()
            }
        }
    }
}

@Composable
private fun ShiftStatus(
    offDuty: Boolean,
    runningCount: Int,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier.semantics(mergeDescendants = true) {
            // Merged descendants combined with a polite live region let screen readers announce
            // the whole status when it changes, without cutting off current speech.
            liveRegion = LiveRegionMode.Polite
        },
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SunsetMark()
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                if (offDuty) "今日已下班" else "个人提醒",
                color = TimerColors.onSurface,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleSmall,
            )
            if (offDuty) {
                // With runningCount 3, the message appends that three patients are still being
                // timed. A count of zero or below falls back to the short paused message.
                val message = if (runningCount > 0) {
                    "个人提醒已暂停，" + runningCount + " 位患者仍在计时"
                } else {
                    "个人提醒已暂停"
                }
                Text(
                    message,
                    color = TimerColors.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

@Composable
private fun SunsetMark() {
    val ink = Color(0xFF865F35)
    Canvas(
        modifier = Modifier
            .size(32.dp)
            .background(Color(0xFFFAEFDB), CircleShape)
            .padding(6.dp),
    ) {
        // Every coordinate is a fraction of the shorter side, so the drawing stays square and
        // scales with the 20dp left inside the 32dp circle after 6dp padding.
        val w = size.minDimension
        val line = w * 0.075f
        // Starting at 180° and sweeping 180° clockwise draws the upper half of a circle centered
        // at (0.5w, 0.64w), so the sun's base sits just above the horizon line at 0.65w.
        drawArc(
            ink,
            180f,
            180f,
            false,
            topLeft = Offset(w * 0.25f, w * 0.39f),
            size = Size(w * 0.5f, w * 0.5f),
            style = Stroke(line),
        )
        fun drawRay(x: Float, y: Float, endX: Float, endY: Float) = drawLine(
            ink,
            Offset(w * x, w * y),
            Offset(w * endX, w * endY),
            strokeWidth = line,
            cap = StrokeCap.Round,
        )
        // The first two calls draw a long horizon and a shorter line below it. The last three draw
        // one ray at top center and two diagonal rays mirrored around x = 0.5.
        drawRay(0.08f, 0.65f, 0.92f, 0.65f)
        drawRay(0.31f, 0.82f, 0.69f, 0.82f)
        drawRay(0.50f, 0.14f, 0.50f, 0.25f)
        drawRay(0.15f, 0.31f, 0.24f, 0.39f)
        drawRay(0.85f, 0.31f, 0.76f, 0.39f)
    }
}
