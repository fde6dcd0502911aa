/*
 * Receives check, keep and remove broadcasts and passes them to SpecialReviewRunner on an IO
 * coroutine. goAsync keeps the broadcast open until the coroutine ends, and the finally block
 * closes it on every path. Keep and remove need both extras, and the capability id must resolve
 * through Capability.fromId.
 */
package app.deft.special

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.deft.catalog.Capability
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Handles notification buttons without opening the dashboard: Keep/Remove for
 * one app's capability and the check action. Runs on a background scope and
 * finishes the pending broadcast when done.
 */
class SpecialReviewReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        intent ?: return
        val action = intent.action ?: return
        // The handle has to be taken here, before onReceive returns, so the work can go on after
        // it returns.
        val pending = goAsync()
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                when (action) {
                    ACTION_CHECK -> SpecialReviewRunner.runCheck(context)
                    ACTION_KEEP, ACTION_REMOVE -> {
                        // An early return here still runs the finally block, so a missing extra
                        // leaves no broadcast open.
                        val webAppId = intent.getStringExtra(EXTRA_WEB_APP_ID) ?: return@launch
                        val capId = intent.getStringExtra(EXTRA_CAPABILITY) ?: return@launch
                        val cap = Capability.fromId(capId) ?: return@launch
                        if (action == ACTION_KEEP) SpecialReviewRunner.keep(context, webAppId, cap)
                        else SpecialReviewRunner.remove(context, webAppId, cap)
                    }
                }
            } finally {
                // Without this the broadcast would stay pending after the work ends.
                pending.finish()
            }
        }
    }

    companion object {
        const val ACTION_CHECK = "app.deft.special.CHECK"
        const val ACTION_KEEP = "app.deft.special.KEEP"
        const val ACTION_REMOVE = "app.deft.special.REMOVE"
        /**
         * A sender has to put both extras under these keys, or keep and remove do nothing.
         */
        const val EXTRA_WEB_APP_ID = "webAppId"
        const val EXTRA_CAPABILITY = "capability"
    }
}
