package cn.minezo.qinghe.timer

// 水印总开关 + 各子选项。默认只开总开关，子选项默认关闭。
data class WatermarkOptions(
    val enabled: Boolean = true,
    val label: Boolean = false,
    val needles: Boolean = false,
    val sites: Boolean = false
)
