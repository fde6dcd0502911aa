/*
 * Forwards straight to the dashboard's workspaces tab, then closes, showing no screen of its own.
 */
package app.deft.ui.home

import android.os.Bundle
import androidx.activity.ComponentActivity
import app.deft.ui.dashboard.DashboardActivity

/** Opens the Workspaces tab of the dashboard. */
class MyAppsActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startActivity(DashboardActivity.intent(this, "workspaces"))
        // Finishing right after starting keeps this activity off the back stack, so Back skips it.
        finish()
    }
}
