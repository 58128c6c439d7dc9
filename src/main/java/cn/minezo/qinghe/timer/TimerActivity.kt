/*
 * Hosts the Compose timer screen, gets two activity-scoped view models and routes launch intents
 * into them. The intent's URI scheme picks the action: a water request, a water request flagged by
 * whether the "day" extra equals today's water date, or otherwise selecting the timer named by the
 * "timerId" extra. Intents are handled on first creation and on every onNewIntent, and each resume
 * recovers application state and checks for updates.
 */
package cn.minezo.qinghe.timer

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.lifecycle.ViewModelProvider

class TimerActivity : ComponentActivity() {
    private lateinit var model: TimerViewModel
    private lateinit var updates: TimerUpdateViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        model = ViewModelProvider(this)[TimerViewModel::class.java]
        updates = ViewModelProvider(this)[TimerUpdateViewModel::class.java]
        // Skipped when restoring, because the view models survive recreation and already hold the
        // launch intent's effect; re-applying it after rotation would repeat the selection.
        if (savedInstanceState == null) {
            handleIntent(intent)
        }
        setContent {
            TimerApp(model, updates)
        }
    }

    override fun onResume() {
        super.onResume()
        (application as TimerApplication).recover(true)
        updates.checkAutomatically()
    }

    private fun handleIntent(intent: Intent) {
        when (intent.data?.scheme) {
            WaterReminders.TAG -> model.requestWater()
            BusyReminders.TAG -> model.requestWater(
                intent.getStringExtra("day") == waterDate(System.currentTimeMillis()).toString()
            )

            else -> model.select(intent.getStringExtra("timerId"))
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of getIntent see this one rather than the
        // launch intent.
        setIntent(intent)
        handleIntent(intent)
    }
}
