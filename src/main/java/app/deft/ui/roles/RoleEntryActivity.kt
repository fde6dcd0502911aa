package app.deft.ui.roles

import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import app.deft.DeftApp
import app.deft.assist.AssistLaunch
import app.deft.catalog.Capability
import app.deft.roles.RoleComponent
import app.deft.roles.RoleSpec
import app.deft.share.InboxDelivery
import app.deft.ui.host.WebViewHostActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Entry point for role components: a viewed link is logged, delivered to the app holding the
 * browser role as `intents.viewReceived`, and opened in it; the assist entry starts the
 * assistant. Anything else just finishes.
 */
class RoleEntryActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Several role components resolve to this class; the launched component's class name picks
        // the behaviour.
        val role = RoleComponent.forClassName(intent.component?.className)
        when (role) {
            RoleComponent.BROWSER_VIEW -> openLink(intent.dataString)
            RoleComponent.ASSIST_ENTRY -> lifecycleScope.launch {
                AssistLaunch.open(this@RoleEntryActivity, "intent")
                // Finishes only after the assistant launch returns.
                finish()
            }
            else -> finish()
        }
    }

    private fun openLink(raw: String?) {
        if (!RoleSpec.validBrowserUrl(raw)) {
            Toast.makeText(this, "This link can't be opened here.", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        val cap = Capability.ROLE_BROWSER
        lifecycleScope.launch {
            val repo = DeftApp.instance.repository
            // Null when the capability has no exclusive group or nobody holds it.
            val holder = withContext(Dispatchers.IO) { cap.exclusiveGroup?.let { repo.specialHolder(it) } }
            if (holder == null) {
                Toast.makeText(
                    this@RoleEntryActivity, "No app here opens web links.", Toast.LENGTH_SHORT
                ).show(); finish(); return@launch
            }
            // The received link is logged as an inbound event for the holder.
            withContext(Dispatchers.IO) {
                // Logging completes before the link is delivered and the host opened.
                repo.log(
                    holder, "inbound", cap.id,
                    "intents.viewReceived", "ok"
                )
            }
            InboxDelivery.emit(
                holder, "intents.viewReceived", RoleSpec.browserPayload(raw!!)
            )
            startActivity(
                WebViewHostActivity.intent(this@RoleEntryActivity, holder)
            )
            // The entry activity closes so it does not stay behind the host.
            finish()
        }
    }
}
