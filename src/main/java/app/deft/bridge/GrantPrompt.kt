package app.deft.bridge

import android.content.Context
import android.content.Intent
import app.deft.data.InstalledWebApp
import app.deft.ui.confirm.ConfirmActivity
import java.util.UUID
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Launches [ConfirmActivity] for a pending bridge request and waits for the user's answer.
 */
object GrantPrompt {

    /**
     * Yes/no modal on behalf of [app]. Waits up to two minutes for an answer; no answer counts
     * as [ConfirmChoice.DENY].
     */
    suspend fun ask(
        context: Context,
        app: InstalledWebApp,
        title: String,
        message: String,
        biometric: Boolean = false,
    ): ConfirmChoice {
        // A fresh random id per call keeps concurrent prompts from sharing one deferred.
        val id = UUID.randomUUID().toString()
        // Registered before the activity starts, so an answer keyed by this id always finds a
        // waiting deferred.
        val deferred = BridgeConfirms.register(id, app.id)
        // NEW_TASK lets this start from a non-Activity context such as a service.
        context.startActivity(
            Intent(context, ConfirmActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("requestId", id)
                .putExtra("appName", app.name)
                .putExtra("title", title)
                .putExtra("message", message)
                .putExtra("useBiometric", biometric)
                .putExtra("webAppId", app.id),
        )
        // 120_000 ms is two minutes; withTimeoutOrNull yields null on timeout, which the elvis
        // turns into DENY, so silence never grants.
        return withTimeoutOrNull(120_000) { deferred.await() } ?: ConfirmChoice.DENY
    }

    /**
     * Authentication gate not tied to a web app. Waits up to two minutes for an answer; no
     * answer counts as [ConfirmChoice.DENY].
     */
    suspend fun authenticate(
        context: Context,
        appName: String,
        title: String,
        message: String,
    ): ConfirmChoice {
        val id = UUID.randomUUID().toString()
        val deferred = BridgeConfirms.register(id)
        context.startActivity(
            Intent(context, ConfirmActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("requestId", id)
                .putExtra("appName", appName)
                .putExtra("title", title)
                .putExtra("message", message)
                .putExtra("requireAuth", true),
        )
        return withTimeoutOrNull(120_000) { deferred.await() } ?: ConfirmChoice.DENY
    }
}
