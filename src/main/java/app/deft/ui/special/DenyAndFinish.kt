package app.deft.ui.special

import app.deft.data.AppRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Record the denial off the main thread, then close. */
internal suspend fun SpecialGrantActivity.denyAndFinish(
    repository: AppRepository,
    step: Step.Ask,
) {
    withContext(Dispatchers.IO) {
        recordDeniedGrant(repository, step)
    }
    // Finish only after the write returns, so the denial is stored before closing.
    finish()
}
