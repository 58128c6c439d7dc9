package cn.minezo.qinghe.timer

import kotlinx.serialization.Serializable

/**
 * release 描述。
 * @property applicationId pkg。
 * @property versionCode 版本号。
 * @property versionName 展示。
 * @property minSdk 最低系统。
 * @property apkPath APK 文件路径。
 * @property sha256 APK 内容哈希。
 * @property size APK 字节数。
 * @property notes release notes(默认为空字符串)。
 */
@Serializable
data class TimerRelease(
    val applicationId: String,
    val versionCode: Long,
    val versionName: String,
    val minSdk: Int,
    val apkPath: String,
    val sha256: String,
    val size: Long,
    val notes: String = "",
)
