/*
 * Stores a serializable timer theme as either a preset id or "custom" with its own color.
 * normalized() replaces unknown ids with "qinghe" and bad colors with the default accent, while
 * accentRgb and label resolve the shown color and name.
 */
package cn.minezo.qinghe.timer

import kotlinx.serialization.Serializable

// customRgb 存 0xRRGGBB 形式的 24 位颜色，超出范围时回退为清和绿。
@Serializable
data class TimerAppearance(
    val preset: String = "qinghe",
    val customRgb: Int = DEFAULT_ACCENT_RGB,
) {
    fun normalized(): TimerAppearance {
        val normalizedPreset = when {
            preset == "custom" -> preset
            themePresets.any { it.id == preset } -> preset
            else -> "qinghe"
        }
        // Only 0 through 0xFFFFFF is kept, so -1 or 0x1000000 becomes DEFAULT_ACCENT_RGB.
        val rgb = customRgb.takeIf { it in 0..0xFF_FFFF } ?: DEFAULT_ACCENT_RGB
        return copy(preset = normalizedPreset, customRgb = rgb)
    }

    val accentRgb: Int
        get() =
            if (preset == "custom") normalized().customRgb
            else themePresets.firstOrNull { it.id == preset }?.rgb ?: DEFAULT_ACCENT_RGB

    val label: String
        get() =
            if (preset == "custom") "自定义"
            else themePresets.firstOrNull { it.id == preset }?.label ?: "清和绿"
}
