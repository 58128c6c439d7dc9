/*
 * No-argument callback that passes the captured context, permission launcher and view model to
 * openSystemNotificationSettings each time it is invoked.
 */
package cn.minezo.qinghe.timer

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher

internal class WaterSettingsScreenWaterNotificationsClosure(
    private val context: Context,
    private val permission: ManagedActivityResultLauncher<String, Boolean>,
    private val model: TimerViewModel,
) : () -> Unit {
    override fun invoke() {
        openSystemNotificationSettings(context, permission, model)
    }
}
