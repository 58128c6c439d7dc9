package cn.minezo.qinghe.timer

import java.io.File

/**
 * A snapshot of the update screen. busy is set while checking or downloading, downloading only
 * while fetching the package, and apk once a verified file exists.
 */
data class TimerUpdateState(
    val busy: Boolean = false,
    val downloading: Boolean = false,
    val source: String = "",
    val release: TimerRelease? = null,
    val received: Long = 0L,
    val apk: File? = null,
    val message: String? = null,
    val error: String? = null,
    val automaticPrompt: TimerRelease? = null,
)
