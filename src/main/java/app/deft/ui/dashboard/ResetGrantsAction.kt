/*
 * A click handler resets an app's stored permission decisions through the repository inside
 * activity.work.
 */
package app.deft.ui.dashboard

import app.deft.data.AppRepository
import app.deft.data.WebAppEntity

internal class ResetGrantsAction(
    private val row: WebAppEntity?,
    private val activity: DashboardActivity,
    private val repo: AppRepository,
) : () -> Unit {
    override fun invoke() {
        // With a null row nothing runs. Otherwise the returned string is the message work
        // receives.
        row?.let { app ->
            activity.work {
                repo.resetGrants(app.id)
                "Permission decisions reset for ${app.name}. Reopen the " +
                    "app to see the asks again"
            }
        }
    }
}
