/*
 * Passes the ask's app id and capability to the repository's special grant.
 */
package app.deft.ui.special

import app.deft.data.AppRepository
import app.deft.data.SpecialGrantResult

internal suspend fun grantSpecial(repository: AppRepository, ask: Step.Ask): SpecialGrantResult =
    repository.grantSpecial(ask.app.id, ask.cap)
