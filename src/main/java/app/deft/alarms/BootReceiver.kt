/*
 * Reacts only to the boot-completed broadcast, running recovery on an IO coroutine in a fixed
 * order: special review, alarms, geofences, then the boot wake. Each step goes through step(),
 * which logs a failure and lets the next step run.
 */
package app.deft.alarms

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import app.deft.DeftApp
import app.deft.background.BackgroundWake
import app.deft.bridge.BridgeService
import app.deft.location.BackgroundLocation
import app.deft.special.SpecialReviewRunner

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Best-effort reboot recovery: re-register pending alarms (or deliver any that
 * came due while the phone was off), restore geofences, re-queue the special
 * review and send the boot trigger. Each step fails on its own without
 * stopping the rest.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action != Intent.ACTION_BOOT_COMPLETED) return
        // goAsync keeps the broadcast open after onReceive returns, so the finally block must call
        // finish on every path.
        val pending = goAsync()
        val handler = CoroutineExceptionHandler { _, t ->
            Log.e(TAG, "boot work failed", t)
        }
        CoroutineScope(SupervisorJob() + Dispatchers.IO + handler).launch {
            try {
                val repository = DeftApp.instance.repository
                val now = System.currentTimeMillis()
                val appContext = context.applicationContext
                step("special review") { SpecialReviewRunner.ensureScheduled(appContext) }
                // A failed query gives null, which becomes an empty list so the later steps still
                // run.
                val rows = step("alarms") { repository.pendingAlarms() } ?: emptyList()
                for (alarm in rows) {
                    step("alarm") {
                        // An alarm due exactly now counts as overdue and is delivered at once
                        // rather than rescheduled.
                        if (alarm.triggerAt > now) {
                            AlarmScheduler.schedule(appContext, alarm)
                        } else {
                            BridgeService.alarmFired(appContext, alarm.webAppId, alarm.id)
                        }
                    }
                }
                step("geofences") { BackgroundLocation.restoreGeofences(appContext, repository) }
                step("boot trigger") { BackgroundWake.wake(appContext, "boot", "{}") }
            } finally {
                pending.finish()
            }
        }
    }

    /**
     * Returns the block's value, or null after logging if it threw. Being inline, the block may
     * call suspend functions of the enclosing coroutine.
     */
    private inline fun <T> step(name: String, block: () -> T): T? {
        val r = runCatching(block)
        r.onFailure { Log.w(TAG, "boot step $name failed", it) }
        return r.getOrNull()
    }

    private companion object {
        const val TAG = "BootReceiver"
    }
}
