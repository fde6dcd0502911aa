package app.deft.ui.dashboard

import app.deft.catalog.Capability
import app.deft.catalog.GrantLevel
import app.deft.data.AppRepository
import app.deft.data.WebAppEntity
import kotlinx.coroutines.CoroutineScope

/**
 * Fits invokeApplyGrant to a two-argument callback by fixing app, scope and repo when the object
 * is built.
 */
private class ApplyGrantAction(
    private val app: WebAppEntity,
    private val scope: CoroutineScope,
    private val repo: AppRepository,
) : (Capability, GrantLevel) -> Unit {
    /**
     * Whether this blocks or returns at once depends on invokeApplyGrant.
     */
    override fun invoke(cap: Capability, level: GrantLevel) {
        DashboardOnCreate.invokeApplyGrant(scope, repo, app, cap, level)
    }
}
