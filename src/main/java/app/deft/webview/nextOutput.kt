package app.deft.webview

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Read the session's next output on the main thread.
 */
internal suspend fun nextOutput(s: AppVerifier.Session): String = withContext(
    Dispatchers.Main
) { s.nextOutputOnMain() }
