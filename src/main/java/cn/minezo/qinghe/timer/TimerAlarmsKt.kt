@file:JvmName("TimerAlarmsKt")

package cn.minezo.qinghe.timer

import android.content.Context
import android.os.SystemClock
import android.provider.Settings

/**
 * Wall time, elapsed realtime since boot, and boot count, which is -1 when the setting is
 * unavailable. Together they let readings from different boots be told apart.
 */
fun Context.readClock() = ClockReading(
    System.currentTimeMillis(),
    SystemClock.elapsedRealtime(),
    Settings.Global.getInt(contentResolver, Settings.Global.BOOT_COUNT, -1)
)
