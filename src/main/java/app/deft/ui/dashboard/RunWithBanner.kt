package app.deft.ui.dashboard

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Runs [block] and shows its result, or the error message, as the dashboard banner. */
internal suspend fun DashboardActivity.runWithBanner(block: suspend () -> String) {
    val message = try {
        block()
    } catch (e: Exception) {
        // Exceptions without a message show a fixed fallback text.
        e.message ?: "Could not finish"
    }
    // The banner is updated on Main whatever dispatcher ran [block].
    withContext(Dispatchers.Main) { banner.value = message }
}
