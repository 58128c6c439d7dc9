/*
 * Renders a full-screen dialog for choosing the timer's colour theme from presets or a custom
 * colour, shows a live preview, and hands the result to a save callback. TimerThemeDialog holds
 * the draft as a preset id plus three decimal channel strings, which are combined into one RGB int
 * on each recomposition. That int becomes a colour scheme that wraps the whole dialog, so the
 * controls and ThemePreview follow the draft as it changes. HsvColorPicker and RgbChannel both
 * write into the same three strings, and the picker re-syncs its own HSV state when they change
 * from outside. The apply button closes the dialog only when save returns true.
 */
package cn.minezo.qinghe.timer

import android.graphics.Color
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color as ComposeColor
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

// Theme editor dialog with preset chips, a custom colour picker and a live preview.
@Composable
fun TimerThemeDialog(
    appearance: TimerAppearance,
    error: String?,
    save: (TimerAppearance) -> Boolean,
    dismiss: () -> Unit,
) {
    // Captured once with no key, so later changes to the appearance argument while the dialog is
    // open do not reset the draft. Both the starting channel values and the fallback colour for
    // unparseable text come from this snapshot.
    val initial = remember { appearance.normalized() }
    var preset by rememberSaveable { mutableStateOf(initial.preset) }
    // Channels are kept as strings so empty or partly typed text survives, and rememberSaveable
    // keeps them across configuration changes. For example, a customRgb of 0x123456 starts the
    // three fields as "18", "52" and "86".
    var red by rememberSaveable { mutableStateOf((initial.customRgb shr 16).toString()) }
    var green by rememberSaveable { mutableStateOf(((initial.customRgb shr 8) and 0xff).toString()) }
    var blue by rememberSaveable { mutableStateOf((initial.customRgb and 0xff).toString()) }
    var preciseInput by rememberSaveable { mutableStateOf(false) }
    // Stays false until apply is pressed, so an error string from the caller is not shown before
    // the user has tried to save.
    var attemptedSave by rememberSaveable { mutableStateOf(false) }
    // Each channel is placed back into its byte and OR-ed together, with the infix calls evaluated
    // left to right. Example: with an opening colour of 0x123456 and text "300", "" and "5", red
    // clamps to 255, green falls back to 52 and blue is 5, giving 0xFF3405.
    val rgb = channel(initial, red, 16) shl 16 or
        (channel(initial, green, 8) shl 8) or
        channel(initial, blue, 0)
    // Stricter than rgb: every field must parse and lie in 0..255, so an empty field makes this
    // false even though rgb still has a usable value.
    val valid = listOf(red, green, blue).all { it.toIntOrNull()?.let { value -> value in 0..255 } == true }
    val draft = TimerAppearance(preset, rgb)
    // Keyed on draft, so the scheme is rebuilt only when the new draft compares unequal to the
    // previous key.
    val colors = remember(draft) { timerColorScheme(draft) }
    val focus = LocalFocusManager.current
    // Turning off the platform default width lets the surface span the screen width and 94% of its
    // height.
    Dialog(onDismissRequest = dismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        // Everything inside, including ThemePreview, reads MaterialTheme.colorScheme, so the whole
        // dialog previews the draft colours.
        MaterialTheme(colorScheme = colors) {
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxHeight(0.94f)
                    .padding(12.dp),
                shape = MaterialTheme.shapes.extraLarge,
                color = colors.background,
            ) {
                // imePadding lifts the content and the apply button above the soft keyboard while
                // an RGB field is focused.
                Column(
                    modifier = Modifier
                        .imePadding()
                        .padding(horizontal = 20.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "主题颜色",
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.titleLarge,
                        )
                        TimerTextButton(
                            dismiss,
                            Modifier.heightIn(min = 48.dp).testTag("cancel-theme"),
                        ) { Text("取消") }
                    }
                    // weight(1f) gives this scrolling column all the height between the fixed
                    // header row and the apply button, so the button stays on screen however long
                    // the content grows.
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .verticalScroll(rememberScrollState())
                            .testTag("theme-content"),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text(
                            "选一套喜欢的配色，或调出自己的颜色。",
                            color = colors.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        // Presets are laid out two to a row, and each chip takes weight 1f. If the
                        // count is odd, the last row has a single chip that fills the whole width.
                        themePresets.chunked(2).forEach { rowPresets ->
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(10.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                rowPresets.forEach { option ->
                                    FilterChip(
                                        selected = preset == option.id,
                                        onClick = {
                                            focus.clearFocus()
                                            preset = option.id
                                        },
                                        label = { Text(option.label) },
                                        modifier = Modifier
                                            .weight(1f)
                                            .heightIn(min = 52.dp)
                                            .testTag("theme-${option.id}"),
                                        leadingIcon = { Box(Modifier.size(18.dp).background(rgbColor(option.rgb), CircleShape)) },
                                    )
                                }
                            }
                        }
                        // The swatch on this chip shows the current custom rgb, so it updates as
                        // the picker or the fields change.
                        FilterChip(
                            preset == "custom",
                            { preset = "custom" },
                            label = { Text("自定义") },
                            modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp).testTag("theme-custom"),
                            leadingIcon = {
                                Box(Modifier.size(18.dp).background(rgbColor(rgb), CircleShape))
                            },
                        )
                        // The editor appears only for the custom preset. The channel strings keep
                        // their values while it is hidden, so switching back restores the same
                        // colour.
                        if (preset == "custom") {
                            Surface(
                                modifier = Modifier.fillMaxWidth(),
                                shape = MaterialTheme.shapes.large,
                                color = colors.surface,
                            ) {
                                Column(
                                    modifier = Modifier.padding(14.dp),
                                    verticalArrangement = Arrangement.spacedBy(6.dp),
                                ) {
                                    // Each pick writes all three channels as masked 0..255 decimal
                                    // strings, which also makes valid true again after bad typed
                                    // input.
                                    HsvColorPicker(rgb = rgb) { selected ->
                                        focus.clearFocus()
                                        red = ((selected shr 16) and 0xff).toString()
                                        green = ((selected shr 8) and 0xff).toString()
                                        blue = (selected and 0xff).toString()
                                    }
                                    Row(
                                        verticalAlignment = Alignment.CenterVertically,
                                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                                    ) {
                                        Box(
                                            Modifier
                                                .size(44.dp)
                                                .testTag("theme-swatch")
                                                .background(rgbColor(rgb), MaterialTheme.shapes.medium),
                                        )
                                        Column {
                                            Text(
                                                text = rgbHex(rgb),
                                                modifier = Modifier.testTag("theme-hex"),
                                                style = MaterialTheme.typography.titleMedium,
                                            )
                                            Text(
                                                "R / G / B · 0～255",
                                                color = colors.onSurfaceVariant,
                                                style = MaterialTheme.typography.bodySmall,
                                            )
                                        }
                                    }
                                    TimerTextButton(
                                        onClick = { preciseInput = !preciseInput },
                                        modifier = Modifier.testTag("toggle-rgb"),
                                    ) { Text(if (preciseInput) "收起精确输入" else "精确输入 RGB") }
                                    // Hiding the fields loses no text, because the strings live in
                                    // this dialog rather than in RgbChannel.
                                    if (preciseInput) {
                                        RgbChannel("R", "红", red) { red = it }
                                        RgbChannel("G", "绿", green) { green = it }
                                        RgbChannel("B", "蓝", blue) { blue = it }
                                    }
                                    Text(
                                        text = "在色板上拖动选择深浅与浓淡，下方彩虹色带切换颜色。",
                                        color = colors.onSurfaceVariant,
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                }
                            }
                        }
                        Text("效果预览 · ${draft.label}", style = MaterialTheme.typography.titleSmall)
                        // Takes no arguments and reads its colours from the MaterialTheme set
                        // above, so it changes with the draft.
                        ThemePreview()
                        Text(
                            "到时、待处理和删除提示保留红色。",
                            color = colors.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // Only resets the draft to a fixed preset id and fixed channel text;
                        // nothing is saved until apply is pressed.
                        TimerTextButton(
                            onClick = {
                                focus.clearFocus()
                                preset = "qinghe"
                                red = "40"; green = "92"; blue = "77"
                            },
                            modifier = Modifier.heightIn(min = 48.dp).testTag("reset-theme"),
                        ) {
                            Text("恢复清和蓝")
                        }
                        // The error text comes from the caller, presumably set by a save that
                        // returned false, and is shown only after an apply attempt.
                        if (attemptedSave && error != null) {
                            Text(error, color = colors.error, modifier = Modifier.testTag("theme-save-error"))
                        }
                        Spacer(Modifier.height(4.dp))
                    }
                    // For a built-in preset the button stays enabled even when the channel text is
                    // invalid; the fallback in onClick then keeps the opening colour. The dialog
                    // only closes when save reports success.
                    Button(
                        onClick = {
                            focus.clearFocus()
                            attemptedSave = true
                            // Invalid channel text falls back to the colour the dialog opened with.
                            if (save(draft.copy(customRgb = if (valid) rgb else initial.customRgb))) dismiss()
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 12.dp)
                            .heightIn(min = 52.dp)
                            .testTag("apply-theme"),
                        enabled = preset != "custom" || valid,
                    ) { Text("应用颜色") }
                }
            }
        }
    }
}

/**
 * Returns the channel's byte, either from the text or, when the text does not parse as an int
 * (empty, for example), from the opening colour at the same shift. With an opening colour of
 * 0x123456, shift 8 and text "", this gives 0x1234 and 0xff = 52. Text "999" clamps to 255.
 */
private fun channel(initial: TimerAppearance, value: String, shift: Int): Int {
    val parsed = value.toIntOrNull() ?: return (initial.customRgb shr shift) and 0xff
    return parsed.coerceIn(0, 255)
}

@Composable
private fun RgbChannel(label: String, name: String, value: String, change: (String) -> Unit) {
    // Uses the same 0..255 rule as the dialog's valid, so a field shows an error exactly when it
    // blocks saving a custom colour.
    val valid = value.toIntOrNull()?.let { it in 0..255 } == true
    Column {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "$label · $name",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleSmall,
            )
            OutlinedTextField(
                value = value,
                onValueChange = { if (it.length <= 3 && it.all { c -> c in '0'..'9' }) change(it) },
                modifier = Modifier
                    .width(96.dp)
                    .testTag("rgb-$label")
                    .semantics { contentDescription = "$name 色数值，0 到 255" },
                singleLine = true,
                isError = !valid,
                textStyle = MaterialTheme.typography.bodyLarge,
                colors = timerTextFieldColors(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            )
        }
        // The hint sits under the row and appears only while this field's text is outside 0..255
        // or empty.
        if (!valid) Text("请输入 0～255", color = TimerColors.error, style = MaterialTheme.typography.bodySmall)
    }
}

// A gradient saturation/brightness plane plus a rainbow hue strip; emits `change(rgb)` on every pick.
@Composable
private fun HsvColorPicker(rgb: Int, change: (Int) -> Unit) {
    // Computed only from the first rgb, with the alpha forced opaque because colorToHSV reads an
    // ARGB int. Later rgb changes reach the HSV state through the LaunchedEffect below.
    val initial = remember {
        FloatArray(3).also { Color.colorToHSV(0xff000000.toInt() or rgb, it) }
    }
    var hue by rememberSaveable { mutableStateOf(initial[0]) }
    var saturation by rememberSaveable { mutableStateOf(initial[1]) }
    var brightness by rememberSaveable { mutableStateOf(initial[2]) }
    // Records the last colour sent to the parent. When the parent passes it back as rgb, the
    // effect below sees a match and leaves the dragged HSV values as they are, instead of
    // replacing them with a round trip through integer RGB.
    var emittedRgb by rememberSaveable { mutableStateOf(rgb) }
    fun emit() {
        // HSVToColor returns an opaque ARGB int, and the mask strips the alpha so the value
        // matches the dialog's 24-bit rgb.
        emittedRgb = Color.HSVToColor(floatArrayOf(hue, saturation, brightness)) and 0xffffff
        change(emittedRgb)
    }
    // RGB editing updates the parent only; sync its derived HSV state without sending it back.
    LaunchedEffect(rgb) {
        // Only a colour that did not come from this picker, such as typed RGB or a reset, gets
        // here.
        if (rgb != emittedRgb) {
            val synchronized = FloatArray(3)
            Color.colorToHSV(0xff000000.toInt() or rgb, synchronized)
            // Black/white have no reliable hue; keep the last hue for the next dragged colour.
            if (synchronized[1] > 0f && synchronized[2] > 0f) hue = synchronized[0]
            saturation = synchronized[1]
            brightness = synchronized[2]
            // Recording the synced value stops the same rgb from being processed again on the next
            // run.
            emittedRgb = rgb
        }
    }
    // Horizontal position picks saturation, vertical position picks brightness.
    val onPlane = rememberUpdatedState<(Offset, Int, Int) -> Unit> { offset, width, height ->
        saturation = (offset.x / width.coerceAtLeast(1)).coerceIn(0f, 1f)
        // The top edge is full brightness: y 0 gives 1, and y equal to the height gives 0.
        brightness = 1f - (offset.y / height.coerceAtLeast(1)).coerceIn(0f, 1f)
        emit()
    }
    Canvas(
        Modifier
            .fillMaxWidth()
            .height(190.dp)
            .clip(MaterialTheme.shapes.medium)
            .testTag("theme-color-plane")
            .semantics { contentDescription = "颜色面板，左右调整浓淡，上下调整明暗；也可展开精确输入 RGB" }
            .pointerInput(Unit) {
                // Each gesture on the plane is handled by hsvColorPickerGesture, which receives
                // the current onPlane state.
                awaitEachGesture(hsvColorPickerGesture(onPlane))
            },
    ) {
        // A white-to-pure-hue sweep across the width gives saturation from left to right. The
        // transparent-to-black overlay then darkens from top to bottom, which matches the mapping
        // in onPlane.
        drawRect(
            Brush.horizontalGradient(
                listOf(ComposeColor.White, ComposeColor.hsv(hue, 1f, 1f)),
            ),
        )
        drawRect(Brush.verticalGradient(listOf(ComposeColor.Transparent, ComposeColor.Black)))
        val markerRadius = 9.dp.toPx()
        // The marker centre is clamped two pixels past its radius from each edge, so the whole
        // ring stays inside the clipped plane. With a 27 px radius and a 300 px width, x is held
        // to 29..271.
        val markerX = (saturation * size.width).coerceIn(
            markerRadius + 2f,
            size.width - markerRadius - 2f,
        )
        val markerY = ((1f - brightness) * size.height).coerceIn(
            markerRadius + 2f,
            size.height - markerRadius - 2f,
        )
        val markerCenter = Offset(markerX, markerY)
        // A dark halo drawn under the white ring keeps the marker visible on both light and dark
        // parts of the plane.
        drawCircle(ComposeColor.Black.copy(alpha = 0.5f), markerRadius + 1.dp.toPx(), markerCenter, style = Stroke(3.dp.toPx()))
        drawCircle(ComposeColor.White, markerRadius, markerCenter, style = Stroke(2.dp.toPx()))
    }
    // The slider sits over a rainbow strip, with both of its tracks transparent so only the strip
    // and the white thumb show.
    Box(contentAlignment = Alignment.Center) {
        Box(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 10.dp)
                .height(20.dp)
                .clip(CircleShape)
                .background(Brush.horizontalGradient((0..6).map { ComposeColor.hsv(it * 60f, 1f, 1f) })),
        )
        Slider(
            value = hue,
            onValueChange = { hue = it; emit() },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .testTag("theme-hue")
                .semantics { contentDescription = "色相" },
            valueRange = 0f..360f,
            colors = SliderDefaults.colors(
                thumbColor = ComposeColor.White,
                activeTrackColor = ComposeColor.Transparent,
                inactiveTrackColor = ComposeColor.Transparent,
            ),
        )
    }
}

@Composable
private fun ThemePreview() {
    // Fixed sample content drawn with the surrounding draft scheme, with primary,
    // secondaryContainer and surfaceContainerHigh each shown at least once.
    Surface(
        modifier = Modifier.fillMaxWidth().testTag("theme-preview"),
        shape = MaterialTheme.shapes.large,
        color = TimerColors.surface,
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("08:00", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.displaySmall)
            Text("完成测验", style = MaterialTheme.typography.titleMedium)
            Text("下一条左滑编辑", color = MaterialTheme.colorScheme.onSurfaceVariant)
            TimerCard(false) { Text("今日流程", Modifier.padding(16.dp), style = MaterialTheme.typography.titleMedium) }
            // Horizontal scrolling keeps the sample chips from being clipped on narrow screens.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.horizontalScroll(rememberScrollState())) {
                listOf("全部", "未完成", "个人").forEach { label ->
                    Surface(
                        shape = MaterialTheme.shapes.extraLarge,
                        color = MaterialTheme.colorScheme.secondaryContainer,
                        contentColor = MaterialTheme.colorScheme.onSecondaryContainer,
                    ) { Text(label, Modifier.padding(horizontal = 12.dp, vertical = 8.dp), style = MaterialTheme.typography.labelMedium) }
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Surface(
                    modifier = Modifier.weight(1f),
                    shape = MaterialTheme.shapes.large,
                    color = MaterialTheme.colorScheme.surfaceContainerHigh,
                ) { Text("搜索提醒标题或备注", Modifier.padding(12.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium) }
                // The action is empty; the button is here only to show the icon colour under the
                // draft theme.
                IconButton(onClick = {}, modifier = Modifier.semantics { contentDescription = "完成语音输入 示例" }) {
                    Icon(Icons.AutoMirrored.Rounded.Send, null)
                }
            }
        }
    }
}
