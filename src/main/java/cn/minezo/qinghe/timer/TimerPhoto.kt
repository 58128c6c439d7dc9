package cn.minezo.qinghe.timer

import kotlinx.serialization.Serializable

/**
 * 一张时间定格照。
 * @property id 照片 ID,默认自动生成。
 * @property moment 拍摄时刻。
 * @property takenAt 拍摄时间戳。
 * @property zoneId 拍摄时的时区 ID(如 Asia/Shanghai),可为 null。
 */
@Serializable
data class TimerPhoto(
    val id: String = newId(),
    val moment: PhotoMoment,
    val takenAt: Long,
    val zoneId: String? = null,
)
