package app.deft.assist

import android.content.Context
import android.widget.Toast
import app.deft.DeftApp
import app.deft.catalog.Capability
import app.deft.share.InboxDelivery
import app.deft.roles.RoleSpec
import app.deft.ui.host.WebViewHostActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Opens the holder of the assistant role as a full screen, delivering `assist.invoked`
 * to the holder first.
 */
object AssistLaunch {

    /**
     * Returns false when no app holds the assistant role; otherwise logs the invocation,
     * delivers `assist.invoked` to the holder, tries to launch it and returns true.
     */
    suspend fun open(context: Context, source: String): Boolean {
        val capability = Capability.ROLE_ASSISTANT
        val repository = DeftApp.instance.repository
        // Both a missing exclusive group and no current holder yield null here, so either case
        // ends in the toast and a false result.
        val holderId = withContext(Dispatchers.IO) {
            val group = capability.exclusiveGroup ?: return@withContext null
            val holder = repository.specialHolder(group) ?: return@withContext null
            // The invocation is logged before delivery, so it is recorded even if the launch below
            // fails.
            repository.log(holder, "inbound", capability.id, "assist.invoked", "ok")
            holder
        } ?: run {
            withContext(Dispatchers.Main) {
                Toast.makeText(context, "No app here is set up as the assistant.", Toast.LENGTH_SHORT).show()
            }
            return false
        }
        // The event is emitted before the activity starts, so the holder receives it first.
        InboxDelivery.emit(holderId, "assist.invoked", RoleSpec.assistPayload(source))
        withContext(Dispatchers.Main) {
            // A failed launch is swallowed and still returns true.
            runCatching { context.startActivity(WebViewHostActivity.intent(context, holderId)) }
        }
        return true
    }
}
