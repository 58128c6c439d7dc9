/*
 * Builds the app's Material 3 colour themes from an accent RGB value and derives an accent "ink"
 * colour that stays readable on every background. timerColorScheme turns a TimerAppearance into a
 * ColorScheme. For the "qinghe" preset it returns the fixed default scheme. Otherwise it mixes the
 * accent toward white for surfaces and containers and toward black for text. Composables read the
 * active scheme through TimerColors, and TimerAccentInk darkens its primary until it reaches 4.5:1
 * contrast. That ink feeds the button, text-field and progress wrappers, while TimerAsset finds
 * drawables by name at runtime.
 */
package cn.minezo.qinghe.timer

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.selection.TextSelectionColors
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import java.util.Locale

/**
 * Matches the primary of DefaultTimerColors with the alpha byte removed.
 */
const val DEFAULT_ACCENT_RGB = 0x285C4D

/**
 * Each preset holds a key, a label and an accent RGB value. Only the "qinghe" key is matched by
 * timerColorScheme, which gives it the fixed default scheme.
 */
val themePresets = listOf(
    ThemePreset("qinghe", "清和绿", DEFAULT_ACCENT_RGB),
    ThemePreset("lake", "湖水蓝", 0x286484),
    ThemePreset("lilac", "丁香紫", 0x765585),
    ThemePreset("apricot", "暖杏橙", 0x9B5C28),
    ThemePreset("rose", "胭脂粉", 0x9A5069),
    ThemePreset("graphite", "石墨灰", 0x526167),
)

/**
 * Hand-tuned scheme returned for the "qinghe" preset. Roles not set here, such as tertiary and
 * outline, keep the lightColorScheme defaults.
 */
val DefaultTimerColors = lightColorScheme(
    primary = Color(0xFF285C4D),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFDFEBDD),
    onPrimaryContainer = Color(0xFF193D30),
    secondary = Color(0xFF68745D),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFE4EADC),
    onSecondaryContainer = Color(0xFF273C29),
    background = Color(0xFFF7F7F0),
    onBackground = Color(0xFF24322A),
    surface = Color(0xFFFFFEF8),
    onSurface = Color(0xFF24322A),
    onSurfaceVariant = Color(0xFF667166),
    error = Color(0xFFAA3D32),
    onError = Color.White,
    errorContainer = Color(0xFFFFE8E2),
    onErrorContainer = Color(0xFF601A12),
    surfaceContainer = Color(0xFFECF0E5),
    surfaceContainerLow = Color(0xFFF0F3E9),
    surfaceContainerLowest = Color(0xFFFFFEF8),
    surfaceContainerHigh = Color(0xFFE3E9DC),
    surfaceContainerHighest = Color(0xFFDCE5D8),
)

/**
 * Forces full alpha so a bare 0xRRGGBB value is opaque. Bits above 24 in rgb are not masked, but
 * they cannot lower the alpha.
 */
fun rgbColor(rgb: Int): Color = Color(0xFF000000.toInt() or rgb)

/**
 * Keeps only the low 24 bits, so alpha and any higher bits are dropped. For example, 0x285C4D
 * gives "#285C4D" and -1 gives "#FFFFFF".
 */
fun rgbHex(rgb: Int): String = String.format(Locale.ROOT, "#%06X", rgb and 0xFFFFFF)

/**
 * Reads whatever scheme the enclosing MaterialTheme provides, so it can only be used during
 * composition.
 */
val TimerColors: ColorScheme
    @Composable get() = MaterialTheme.colorScheme

/**
 * Contrast ratio of the two relative luminances, with the lighter one always on top, so argument
 * order does not matter. The result runs from 1 to 21; white against black gives (1 + 0.05) / (0 +
 * 0.05) = 21.
 */
fun themeContrast(first: Color, second: Color): Float {
    val a = first.luminance()
    val b = second.luminance()
    val light = maxOf(a, b)
    val dark = minOf(a, b)
    return (light + 0.05f) / (dark + 0.05f)
}

val TimerAccentInk: Color
    @Composable get() {
        val colors = TimerColors
        // Keyed on the scheme so the search over up to 101 shades runs again only when the theme
        // changes.
        return remember(colors) { timerAccentInk(colors) }
    }

// Darkens the primary color step by step until it reaches a 4.5:1 contrast against every background.
fun timerAccentInk(colors: ColorScheme): Color {
    // These are the backgrounds the ink may be drawn on; a candidate must pass against all of
    // them.
    val backgrounds = listOf(
        colors.background,
        colors.surface,
        colors.primaryContainer,
        colors.secondaryContainer,
        colors.surfaceContainerHighest,
        colors.errorContainer,
    )
    // Steps from 0% to 100% toward black in 1% increments, so a primary that already passes is
    // returned unchanged. Pure black reaches 4.5:1 only on backgrounds with luminance of at least
    // 0.175, since (0.175 + 0.05) / 0.05 = 4.5. If no step passes, first throws.
    return (0..100).asSequence()
        .map { percent -> lerp(colors.primary, Color.Black, percent / 100f) }
        .first { candidate -> backgrounds.all { background -> themeContrast(candidate, background) >= 4.5f } }
}

/**
 * Both button wrappers default their content colour to the accent ink; passing colors replaces
 * that default entirely.
 */
@Composable
fun TimerTextButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    colors: ButtonColors = ButtonDefaults.textButtonColors(contentColor = TimerAccentInk),
    content: @Composable RowScope.() -> Unit,
) {
    TextButton(onClick, modifier, enabled, colors = colors, content = content)
}

@Composable
fun TimerOutlinedButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    colors: ButtonColors = ButtonDefaults.outlinedButtonColors(contentColor = TimerAccentInk),
    content: @Composable RowScope.() -> Unit,
) {
    OutlinedButton(onClick, modifier, enabled, colors = colors, content = content)
}

/**
 * The cursor, selection handles, focused border and focused label use the ink, and selected text
 * is highlighted with the ink at 25% alpha. Every other colour comes from the library defaults.
 */
@Composable
fun timerTextFieldColors(): TextFieldColors {
    val accentInk = TimerAccentInk
    return OutlinedTextFieldDefaults.colors(
        cursorColor = accentInk,
        selectionColors = TextSelectionColors(accentInk, accentInk.copy(alpha = 0.25f)),
        focusedBorderColor = accentInk,
        focusedLabelColor = accentInk,
    )
}

@Composable
fun TimerProgressIndicator(
    modifier: Modifier = Modifier,
    progress: (() -> Float)? = null,
) {
    val accentInk = TimerAccentInk
    // A null progress gives an indeterminate bar. Otherwise the lambda goes straight to the
    // indicator, so the value is read by the indicator rather than at this call.
    if (progress == null) {
        LinearProgressIndicator(modifier = modifier, color = accentInk)
    } else {
        LinearProgressIndicator(progress = progress, modifier = modifier, color = accentInk)
    }
}

fun timerColorScheme(appearance: TimerAppearance): ColorScheme {
    // Only the preset after normalisation is checked, so the accent RGB is ignored for "qinghe".
    if (appearance.normalized().preset == "qinghe") return DefaultTimerColors
    val accent = rgbColor(appearance.accentRgb)
    fun tint(amount: Float) = lerp(accent, Color.White, amount)
    // Picks black or white, whichever contrasts more with the accent; a tie goes to black.
    val onAccent = if (themeContrast(accent, Color.Black) >= themeContrast(accent, Color.White)) Color.Black else Color.White
    // Text is the accent taken 80% toward black and muted roles 58%. In tint, the amount is the
    // share of white, so background at 0.975 is almost white.
    val textColor = lerp(accent, Color.Black, 0.80f)
    val muted = lerp(accent, Color.Black, 0.58f)
    return lightColorScheme(
        primary = accent,
        onPrimary = onAccent,
        primaryContainer = tint(0.88f),
        onPrimaryContainer = textColor,
        inversePrimary = tint(0.75f),
        secondary = muted,
        onSecondary = Color.White,
        secondaryContainer = tint(0.91f),
        onSecondaryContainer = textColor,
        tertiary = accent,
        onTertiary = onAccent,
        tertiaryContainer = tint(0.90f),
        onTertiaryContainer = textColor,
        background = tint(0.975f),
        onBackground = textColor,
        surface = tint(0.995f),
        onSurface = textColor,
        surfaceVariant = tint(0.90f),
        onSurfaceVariant = muted,
        surfaceTint = accent,
        inverseSurface = textColor,
        inverseOnSurface = tint(0.97f),
        error = DefaultTimerColors.error,
        onError = DefaultTimerColors.onError,
        errorContainer = DefaultTimerColors.errorContainer,
        onErrorContainer = DefaultTimerColors.onErrorContainer,
        outline = lerp(accent, Color.Black, 0.45f),
        outlineVariant = tint(0.75f),
        surfaceContainerLowest = Color.White,
        surfaceContainerLow = tint(0.965f),
        surfaceContainer = tint(0.94f),
        surfaceContainerHigh = tint(0.90f),
        surfaceContainerHighest = tint(0.86f),
    )
}

object TimerSpacing {
    val Small = 8.dp
    val Photo = 120.dp
}

/**
 * Shows the first of the two named drawables that the app holds, tinted in the content colour,
 * with the description as a word beside it; nothing when neither exists.
 */
@Composable
fun TimerAsset(name: String, fallbackName: String, description: String, size: Dp) {
    val context = LocalContext.current
    // getIdentifier returns 0 for a missing name, and the first non-zero id wins. Both names are
    // always looked up, and the result is remembered per name pair.
    val id = remember(name, fallbackName) {
        listOf(name, fallbackName).map { context.resources.getIdentifier(it, "drawable", context.packageName) }.firstOrNull { it != 0 }
    } ?: return
    // The description is not attached to the image because it is shown as Text. Both are emitted
    // into the caller's layout, so the caller's scope decides how they are arranged.
    Image(
        painterResource(id),
        contentDescription = null,
        modifier = Modifier.size(size),
        colorFilter = ColorFilter.tint(LocalContentColor.current)
    )
    Text(description)
}
