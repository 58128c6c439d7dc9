package cn.minezo.qinghe.timer

// 外观主题预设：标识、展示名与 RGB 颜色值。

data class ThemePreset(val id: String, val label: String, val rgb: Int)
