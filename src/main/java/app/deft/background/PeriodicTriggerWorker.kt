package app.deft.background

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.deft.DeftApp
import app.deft.bridge.BridgeService

/**
 * WorkManager worker for the `periodic` background trigger. Cancels its own
 * schedule when the app is gone or no longer wants the trigger; otherwise
 * forwards the wake to [BridgeService].
 */
class PeriodicTriggerWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // Without an id nothing can be woken or cancelled, so the run reports success and does not
        // retry.
        val webAppId = inputData.getString(KEY_WEB_APP_ID) ?: return Result.success()
        val repository = DeftApp.instance.repository
        var retainBackup = true
        val app = repository.getApp(webAppId)
        if (app == null) {
            retainBackup = false
        } else {
            val candidate = BackgroundWake.candidate(repository, app)
            if (!BackgroundTriggers.wants(candidate, "periodic")) retainBackup = false
        }
        // A deleted app, or one no longer wanting periodic wakes, has its own schedule cancelled.
        if (!retainBackup) {
            PeriodicTriggers.cancel(applicationContext, webAppId)
            return Result.success()
        }
        // Periodic wakes carry an empty JSON object.
        BridgeService.backgroundTrigger(applicationContext, webAppId, "periodic", "{}")
        return Result.success()
    }

    companion object {
        const val KEY_WEB_APP_ID = "webAppId"
    }
}
