package app.deft.assist

import android.os.Bundle
import android.service.voice.VoiceInteractionSession
import android.service.voice.VoiceInteractionSessionService

/**
 * Creates a [DeftAssistSession] for each new assist session; the session surfaces the
 * holder app rather than performing any action itself.
 */
class DeftAssistSessionService : VoiceInteractionSessionService() {
    /**
     * Each session gets the service as its Context and holds no state between sessions.
     */
    override fun onNewSession(args: Bundle?): VoiceInteractionSession = DeftAssistSession(this)
}
