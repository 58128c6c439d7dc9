/*
 * Captures a context, a permission launcher and a view model, and hands them to
 * openSystemNotificationSettings whenever it is invoked as a () -> Unit callback.
 */
package cn.minezo.qinghe.timer

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher

internal class WaterSettingsScreenBusyNotificationsClosure(
    private val context: Context,
    private val permission: ManagedActivityResultLauncher<String, Boolean>,
    private val model: TimerViewModel,
) : () -> Unit {
    override fun invoke() {
        openSystemNotificationSettings(context, permission, model)
    }
}
