/*
 * A no-argument callback that starts WebViewHostActivity from the dashboard activity, passing the
 * captured app's id.
 */
package app.deft.ui.dashboard

import app.deft.data.WebAppEntity
import app.deft.ui.host.WebViewHostActivity

internal class OpenAppAction(
    private val activity: DashboardActivity,
    private val app: WebAppEntity,
) : () -> Unit {
    override fun invoke() {
        activity.startActivity(WebViewHostActivity.intent(activity, app.id))
    }
}
