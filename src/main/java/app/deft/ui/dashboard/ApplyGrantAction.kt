/*
 * Adapts a possibly null app row into a (Capability, GrantLevel) callback that passes each choice
 * to DashboardOnCreate.invokeApplyGrant.
 */
package app.deft.ui.dashboard

import app.deft.catalog.Capability
import app.deft.catalog.GrantLevel
import app.deft.data.AppRepository
import app.deft.data.WebAppEntity
import kotlinx.coroutines.CoroutineScope

internal class ApplyGrantAction(
    private val row: WebAppEntity?,
    private val scope: CoroutineScope,
    private val repo: AppRepository,
) : (Capability, GrantLevel) -> Unit {
    override fun invoke(cap: Capability, level: GrantLevel) {
        // When row is null, the call does nothing.
        row?.let { DashboardOnCreate.invokeApplyGrant(scope, repo, it, cap, level) }
    }
}
