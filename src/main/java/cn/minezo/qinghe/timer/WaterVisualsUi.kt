/*
 * Draws the water-tracking visuals in Compose: a teardrop icon, a chevron back button, a glass
 * that fills with animated water, and a rounded panel container. The glass smoothly animates its
 * water level toward the clamped progress value. It runs an endless wave phase only while the
 * lifecycle is resumed, the canvas has non-zero window bounds and progress is above zero.
 * Otherwise it reads a fixed zero phase. waterWave turns a level, amplitude and phase into a
 * filled wave shape that the glass clips to its outline.
 */
package cn.minezo.qinghe.timer

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlin.math.sin

/**
 * Traces a teardrop from its tip at 8% height down both sides. The bottom curve's control points
 * at 103% height pull the lowest point to about 0.65 + 0.75 × 0.38 ≈ 0.935 of the height, so the
 * drop stays inside the canvas.
 */
@Composable
fun WaterDrop(modifier: Modifier = Modifier, color: Color = TimerAccentInk) {
    Canvas(modifier.size(22.dp)) {
        val w = size.width
        val h = size.height
        val drop = Path().apply {
            moveTo(w * .5f, h * .08f)
            cubicTo(w * .42f, h * .28f, w * .17f, h * .45f, w * .17f, h * .65f)
            cubicTo(w * .17f, h * 1.03f, w * .83f, h * 1.03f, w * .83f, h * .65f)
            cubicTo(w * .83f, h * .45f, w * .58f, h * .28f, w * .5f, h * .08f)
            close()
        }
        drawPath(drop, color)
    }
}

/**
 * The description is set as the button's content description, so screen readers announce it
 * instead of the drawn chevron.
 */
@Composable
fun WaterBack(onClick: () -> Unit, description: String = "返回") {
    val ink = TimerColors.onSurface
    IconButton(onClick = onClick, modifier = Modifier.semantics { contentDescription = description }) {
        Canvas(Modifier.size(24.dp)) {
            val path = Path().apply {
                moveTo(size.width * .65f, size.height * .20f)
                lineTo(size.width * .35f, size.height * .50f)
                lineTo(size.width * .65f, size.height * .80f)
            }
            drawPath(path, ink, style = Stroke(2.dp.toPx(), cap = StrokeCap.Round))
        }
    }
}

@Composable
fun WaterGlass(
    progress: Float,
    modifier: Modifier = Modifier,
) {
    val animatedFill by animateFloatAsState(progress.coerceIn(0f, 1f), tween(650), label = "water-level")
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on the lifecycle and seeded from its current state, so the flag is right before any
    // event arrives and resets if the owner changes.
    var foreground by remember(lifecycle) {
        mutableStateOf(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
    }
    var viewportActive by remember { mutableStateOf(false) }
    DisposableEffect(lifecycle) {
        // Every event re-reads the current state instead of matching event types, so any
        // transition updates the flag.
        val observer = LifecycleEventObserver { _, _ ->
            foreground = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        }
        lifecycle.addObserver(observer)
        // Removing the observer when the effect leaves or the lifecycle changes stops updates from
        // an old lifecycle.
        onDispose { lifecycle.removeObserver(observer) }
    }
    // A State holding 0 lets both branches below expose the same type, so the drawing code reads
    // phaseState.value either way.
    val staticPhase = remember { mutableFloatStateOf(0f) }
    // The wave only moves while the screen is resumed, the glass is on screen and there is water.
    val phaseState = if (foreground && viewportActive && progress > 0f) {
        rememberInfiniteTransition(label = "water-flow").animateFloat(
            initialValue = 0f,
            targetValue = Math.PI.toFloat() * 2f,
            animationSpec = infiniteRepeatable(tween(4_800, easing = LinearEasing)),
            label = "water-wave-phase",
        )
    } else {
        staticPhase
    }
    val ink = TimerAccentInk
    val paper = TimerColors.surface
    Canvas(
        modifier
            .onGloballyPositioned { coords ->
                val bounds = coords.boundsInWindow()
                // Zero-size bounds mean the glass is not visible in the window, which pauses the
                // wave.
                viewportActive = bounds.width > 0f && bounds.height > 0f
            }
            .semantics { contentDescription = "饮水目标完成 ${(progress * 100).toInt()}%" },
    ) {
        val w = size.width
        val h = size.height
        // The outline narrows from 12–88% of the width at the rim to a rounded base at 94% height.
        val glass = Path().apply {
            moveTo(w * .12f, h * .08f)
            lineTo(w * .88f, h * .08f)
            lineTo(w * .78f, h * .86f)
            quadraticTo(w * .77f, h * .94f, w * .67f, h * .94f)
            lineTo(w * .33f, h * .94f)
            quadraticTo(w * .23f, h * .94f, w * .22f, h * .86f)
            close()
        }
        drawOval(ink.copy(alpha = .06f), topLeft = Offset(w * .14f, h * .93f), size = Size(w * .76f, h * .06f))
        drawPath(glass, paper.copy(alpha = .85f))

        clipPath(glass) {
            if (animatedFill > 0f) {
                // Maps fill 0 to 0.91h, just above the base, and fill 1 to 0.18h, below the rim at
                // 0.08h. A fill of 0.5 puts the surface at 0.545h.
                val level = h * (.91f - .73f * animatedFill)
                val phase = phaseState.value
                // Amplitude ramps up over the first eighth of fill. At fill 0.05 the factor is
                // 0.4, giving 0.01h, so a shallow layer cannot swing below its own depth.
                val amp = (h * .025f) * (animatedFill * 8f).coerceIn(0f, 1f)
                val secondAmp = (h * .017f) * (animatedFill * 8f).coerceIn(0f, 1f)
                // A fainter back wave sits slightly higher, runs opposite to the front wave, is
                // offset by 1.2 rad and has fewer cycles, which gives depth.
                val secondSurface = waterWave(w, h, level - h * .01f, secondAmp, -phase + 1.2f, .9f)
                drawPath(secondSurface, ink.copy(alpha = .14f))
                val surface = waterWave(w, h, level, amp, phase, 1.15f)
                drawPath(surface, Brush.verticalGradient(listOf(ink.copy(alpha = .27f), ink.copy(alpha = .62f)), level, h))
            }
            // Draws measuring ticks at 0.39h, 0.55h and 0.71h.
            for (i in 1..3) {
                val y = h * (.23f + i * .16f)
                drawLine(
                    ink.copy(alpha = .17f),
                    Offset(w * .69f, y),
                    Offset(w * .79f, y),
                    strokeWidth = 1.5.dp.toPx(),
                    cap = StrokeCap.Round,
                )
            }
            drawLine(Color.White.copy(alpha = .55f), Offset(w * .24f, h * .20f), Offset(w * .30f, h * .76f), strokeWidth = 3.dp.toPx(), cap = StrokeCap.Round)
        }
        // Stroked after the clipped block so the outline and rim sit on top of the water.
        drawPath(glass, ink.copy(alpha = .30f), style = Stroke(1.8.dp.toPx()))
        drawLine(ink.copy(alpha = .50f), Offset(w * .10f, h * .08f), Offset(w * .90f, h * .08f), strokeWidth = 2.dp.toPx(), cap = StrokeCap.Round)
    }
}

/**
 * Samples 37 points across the width, each at surface + sin(2π·cycles·x/width + phase)·amplitude.
 * It then closes down to the bottom edge so the result fills as a solid body of water.
 */
private fun waterWave(
    width: Float,
    bottom: Float,
    surface: Float,
    amplitude: Float,
    phase: Float,
    cycles: Float,
): Path = Path().apply {
    moveTo(0f, surface + sin(phase) * amplitude)
    for (x in 1..36) {
        val fraction = x / 36f
        lineTo(width * fraction, surface + sin(fraction * Math.PI.toFloat() * 2f * cycles + phase) * amplitude)
    }
    // The bottom is the full canvas height, below the glass base, so the caller's clip trims the
    // corners.
    lineTo(width, bottom)
    lineTo(0f, bottom)
    close()
}

/**
 * The rounded panel that groups one block of the water screens.
 */
@Composable
fun WaterPanel(content: @Composable ColumnScope.() -> Unit) {
    Surface(Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.large, color = TimerColors.surfaceContainerLow) {
        // Passing content straight to Column lets callers use ColumnScope modifiers such as weight
        // inside the panel.
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp), content = content)
    }
}
