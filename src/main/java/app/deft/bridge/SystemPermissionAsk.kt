package app.deft.bridge

import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The in-flight state of a single system runtime-permission ask: the launched
 * answer callback plus the list the launcher is asked about.
 *
 * [request] runs the ask through [HostSurfaces.dialogSlot]. Every path out of
 * an ask clears the latches: the result arrives ([onResult]), the ask times
 * out after [timeoutMs] (resolved DENIED), the launching view goes away
 * ([cancel], resolved DENIED), the coroutine is cancelled, or the launcher
 * throws (resolved DENIED). A result arriving after the latches were cleared
 * finds no answer hook and is a no-op.
 */
class SystemPermissionAsk(
    private val timeoutMs: Long = 60_000L,
) {
    // The answer callback of the launched system dialog; null when no system
    // permission dialog is launched.
    private var answer: ((RuntimePermissions.Answer) -> Unit)? = null

    // The OS permission names the launcher is currently asked about.
    private var pending: List<String> = emptyList()

    /**
     * Run [launch] via [ask] inside the dialog slot and resolve with the
     * Answer; no answer within [timeoutMs] resolves DENIED, a busy slot null.
     */
    suspend fun request(
        permissions: List<String>,
        launch: (Array<String>) -> Unit,
    ): RuntimePermissions.Answer? =
        HostSurfaces.dialogSlot.tryRun {
            // On timeout withTimeoutOrNull cancels the inner ask and returns null. The
            // cancellation handler clears the latches, and the null becomes DENIED here.
            withTimeoutOrNull(timeoutMs) { ask(permissions, launch) }
                ?: RuntimePermissions.Answer.DENIED
        }

    /**
     * Run [launch] with [permissions] and suspend until THIS ask resolves:
     * a result (→ Answer), a [cancel] or a launcher throw (→ DENIED), with
     * the latches cleared before resuming.
     */
    private suspend fun ask(
        permissions: List<String>,
        launch: (Array<String>) -> Unit,
    ): RuntimePermissions.Answer = suspendCancellableCoroutine { cont ->
        val done: (RuntimePermissions.Answer) -> Unit = { result ->
            answer = null
            pending = emptyList()
            if (cont.isActive) cont.resume(result)
        }
        // Both latches are set before launch runs. A result delivered while launch is still
        // running then finds the hook and the names of this ask.
        answer = done
        pending = permissions
        try {
            // If the launcher throws, done runs before invokeOnCancellation is registered. The
            // continuation is already resumed by then.
            launch(permissions.toTypedArray())
        } catch (t: Throwable) {
            // The launcher threw: resolved DENIED via the same clearing path
            // the onResult/cancel calls use.
            done(RuntimePermissions.Answer.DENIED)
        }
        // Cancellation (e.g. the timeout) clears the latches as well.
        cont.invokeOnCancellation { answer = null; pending = emptyList() }
    }

    /**
     * The launcher result: with an ask in flight, resolve it with the Answer
     * computed from the pending names — granted when every name passes
     * [isGranted], rationale when any name passes [showsRationale]. Without
     * an answer hook only [pending] is cleared.
     */
    fun onResult(
        isGranted: (String) -> Boolean,
        showsRationale: (String) -> Boolean,
    ) {
        // The names are copied before pending is cleared, so the answer reflects only this ask. An
        // empty list gives all() = true and any() = false.
        val names = pending
        pending = emptyList()
        // The done hook clears answer itself. A second result after that finds null and does
        // nothing.
        answer?.invoke(
            RuntimePermissions.answerFor(
                names.all(isGranted),
                names.any(showsRationale),
            ),
        )
    }

    /** The launcher result, reading live permission/rationale facts from the
     *  Activity itself. */
    fun onResult(activity: Activity) = onResult(
        isGranted = {
            ContextCompat.checkSelfPermission(activity, it) ==
                PackageManager.PERMISSION_GRANTED
        },
        showsRationale = {
            ActivityCompat.shouldShowRequestPermissionRationale(activity, it)
        },
    )

    /**
     * The launching view went away while a system dialog is up — resolve the
     * in-flight ask DENIED. No-op without an in-flight ask.
     */
    fun cancel() {
        // This goes through done, so the latches are cleared. The isActive check ignores a
        // resolution that arrives after the coroutine already finished or was cancelled.
        answer?.invoke(RuntimePermissions.Answer.DENIED)
    }
}
