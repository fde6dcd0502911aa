package app.deft.webview

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Poll until the smoke harness stashes a payload, or the session ends.
 */
internal suspend fun pollSmoke(raw: Ref.ObjectRef<String>, s: AppVerifier.Session) {
    while (raw.element.isEmpty()) {
        if (s.gone.isCompleted) break
        delay(100)
        // The lookup runs on the main thread; an empty payload keeps the loop polling.
        raw.element = withContext(Dispatchers.Main) { smokeOutput(s) }
    }
}
