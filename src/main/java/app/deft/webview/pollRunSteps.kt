package app.deft.webview

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Keep polling for run-step output until the steps have ended or the
 * session is gone; each read is bounded to one second.
 */
internal suspend fun pollRunSteps(s: AppVerifier.Session, raw: Ref.ObjectRef<String>) {
    while (!s.gone.isCompleted) {
        if (VerifyScript.ended(raw.element)) break
        delay(100)
        // A timed-out read becomes "", and raw is replaced only when hasRun accepts the new value.
        val v = withTimeoutOrNull(1000) { nextOutput(s) } ?: ""
        if (VerifyScript.hasRun(v)) raw.element = v
    }
}
