/*
 * Shows the assistant holder when the system opens this session, then hides itself. It runs
 * AssistLaunch on a main-thread coroutine scope that lives as long as the session and is cancelled
 * in onDestroy.
 */
package app.deft.assist

import android.content.Context
import android.os.Bundle
import android.service.voice.VoiceInteractionSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * A minimal VoiceInteractionSession: when shown, it routes the invocation to the
 * assistant holder and dismisses itself.
 */
class DeftAssistSession(context: Context) : VoiceInteractionSession(context) {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun onShow(args: Bundle?, showFlags: Int) {
        super.onShow(args, showFlags)
        scope.launch {
            // runCatching lets an exception thrown by open still fall through to hide().
            runCatching { AssistLaunch.open(context, "assist-gesture") }
            hide()
        }
    }

    override fun onDestroy() {
        // Stops a pending open if the session is destroyed before it finishes.
        scope.cancel()
        super.onDestroy()
    }
}
