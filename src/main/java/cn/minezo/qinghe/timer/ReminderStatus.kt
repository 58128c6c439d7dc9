/*
 * Collects the device settings that can silence or delay a timer reminder into a ReminderStatus
 * snapshot. It also turns a recorded ReminderTestResult into a Chinese message for the user.
 * status reads each value straight from the notification, audio, power and activity system
 * services on every call, and keeps no state. description checks the error first, then the
 * delivery time, and only then whether the planned time has passed.
 */
package cn.minezo.qinghe.timer

import android.app.ActivityManager
import android.app.NotificationManager
import android.content.Context
import android.media.AudioManager
import android.os.Build
import android.os.PowerManager

fun TimerAlarms.status(context: Context): ReminderStatus {
    val nm = context.getSystemService(NotificationManager::class.java)
    // If the channel is missing, the snapshot reports IMPORTANCE_NONE, no sound and no vibration.
    val channel = nm.getNotificationChannel(TimerAlarms.CHANNEL)
    val audio = context.getSystemService(AudioManager::class.java)
    val power = context.getSystemService(PowerManager::class.java)
    // backgroundRestricted is read only on API 28 (P) and up; on older systems the &&
    // short-circuits and it is false.
    return ReminderStatus(
        exactAllowed = exactAllowed(),
        notificationsAllowed = notificationsAllowed(),
        channelImportance = channel?.importance ?: NotificationManager.IMPORTANCE_NONE,
        channelHasSound = channel?.sound != null,
        channelShouldVibrate = channel?.shouldVibrate() == true,
        alarmStreamVolume = audio.getStreamVolume(AudioManager.STREAM_ALARM),
        alarmStreamMaxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_ALARM),
        notificationFilter = nm.currentInterruptionFilter,
        backgroundRestricted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
            context.getSystemService(ActivityManager::class.java).isBackgroundRestricted,
        batteryUnrestricted = power.isIgnoringBatteryOptimizations(context.packageName),
        batterySaver = power.isPowerSaveMode,
    )
}

fun ReminderTestResult.description(now: Long): String {
    val delivered = deliveredAt
    return when {
        error != null -> "测试提醒失败：$error"
        delivered != null -> buildString {
            append(localTime(delivered))
            append(" 已")
            // A null screenOff leaves out the screen-off phrase, the same as false.
            if (screenOff == true) append("在熄屏时")
            append("触发并提交通知。")
            // Lateness is reported only beyond a 5 s grace, truncated to whole seconds:
            // scheduledAt 10_000 and delivered 17_500 gives 7_500 ms, so "晚了 7 秒".
            if (delivered - scheduledAt > 5_000) append("比计划晚了 ${(delivered - scheduledAt) / 1000} 秒。")
            append("如果仍无声或不可见，请检查通知声音、锁屏通知和闹钟音量。")
        }
        // With no delivery recorded, the same 5 s grace separates "missed" from "still pending".
        now > scheduledAt + 5_000 -> "测试时间已过，尚未记录到触发。请检查应用后台运行、自启动和省电限制，再锁屏重试。"
        else -> "测试已安排：${localTime(scheduledAt)}，请马上锁屏，等待声音和振动。"
    }
}

/**
 * Every device setting that can silence or delay a reminder, as TimerAlarms.status reads them.
 */
data class ReminderStatus(
    val exactAllowed: Boolean,
    val notificationsAllowed: Boolean,
    val channelImportance: Int,
    val channelHasSound: Boolean,
    val channelShouldVibrate: Boolean,
    val alarmStreamVolume: Int,
    val alarmStreamMaxVolume: Int,
    val notificationFilter: Int,
    val backgroundRestricted: Boolean,
    val batteryUnrestricted: Boolean,
    val batterySaver: Boolean,
)
