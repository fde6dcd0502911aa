package app.deft.background

import android.content.Context
import android.util.Log
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import app.deft.DeftApp
import app.deft.data.AppRepository
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.util.concurrent.TimeUnit

/**
 * Keeps WorkManager's *native* periodic floor in step with what each app's
 * current [BackgroundWake] candidate says it should be.
 *
 * Safe to call repeatedly — uses [ExistingPeriodicWorkPolicy.UPDATE] so the
 * schedule is replaced in place.
 */
object PeriodicTriggers {
    private const val TAG = "PeriodicTriggers"

    // Failures in fire-and-forget syncs are logged instead of propagating.
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO +
            CoroutineExceptionHandler { _, t -> Log.w(TAG, "periodic sync failed", t) },
    )

    /** Unique WorkManager name for one app's periodic trigger. */
    fun workName(webAppId: String): String = "background.periodic:$webAppId"

    /**
     * Applies [minutes] as the native periodic floor for [webAppId]. Passing
     * `null` cancels any existing periodic work for that app instead.
     */
    fun apply(context: Context, webAppId: String, minutes: Int?) {
        // The application context keeps this object from holding on to an Activity.
        val wm = WorkManager.getInstance(context.applicationContext)
        if (minutes == null) {
            wm.cancelUniqueWork(workName(webAppId))
            return
        }
        // WorkManager treats intervals under 15 minutes as 15 minutes, so smaller candidate values
        // do not fire more often.
        val request = PeriodicWorkRequestBuilder<PeriodicTriggerWorker>(minutes.toLong(), TimeUnit.MINUTES)
            .setInputData(workDataOf("webAppId" to webAppId))
            .build()
        // UPDATE replaces the existing schedule in place under the same unique name, so each app
        // has at most one periodic trigger.
        wm.enqueueUniquePeriodicWork(workName(webAppId), ExistingPeriodicWorkPolicy.UPDATE, request)
    }

    /** Cancels any native periodic work for [webAppId], logging any failure. */
    fun cancel(context: Context, webAppId: String) {
        runCatching { apply(context, webAppId, null) }
            .onFailure { Log.w(TAG, "cancel failed", it) }
    }

    /** Reconciles [webAppId]'s periodic floor with its current background candidate. */
    suspend fun sync(context: Context, repository: AppRepository, webAppId: String) {
        val app = repository.getApp(webAppId)
        // An app no longer in the repository gets its periodic work cancelled instead of left
        // running.
        if (app == null) {
            apply(context, webAppId, null)
            return
        }
        val candidate = BackgroundWake.candidate(repository, app)
        apply(context, webAppId, BackgroundTriggers.periodicMinutes(candidate))
    }

    /** Reconciles every installed app; a failure for one app is logged and skipped. */
    suspend fun syncAll(context: Context, repository: AppRepository) {
        // Each app is wrapped separately so one failing sync does not stop the rest.
        repository.allApps().forEach { app ->
            runCatching { sync(context, repository, app.id) }
                .onFailure { Log.w(TAG, "sync failed", it) }
        }
    }

    /**
     * Fire-and-forget wrapper for callers without a suspend context. Resolves
     * [slug] to an app first via [DeftApp.getInstance], so callers don't need
     * to plumb an [AppRepository] themselves. A no-op if the app isn't
     * installed. Runs on this object's own [SupervisorJob] scope.
     */
    fun syncSlugSoon(context: Context, slug: String) {
        // Runs on this object's own scope, so the work outlives the caller; a failure is logged by
        // the handler and, under the SupervisorJob, does not cancel other pending syncs.
        scope.launch {
            val repository = DeftApp.instance.repository
            val app = repository.bySlug(slug) ?: return@launch
            sync(context, repository, app.id)
        }
    }
}
