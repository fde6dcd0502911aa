package app.deft.bridge.modules

import android.content.Context
import android.media.AudioManager
import android.os.Build

/**
 * Remembers which Web App scripted the call audio route, so the route can be undone
 * for that Web App.
 */
object AudioRoute {
    /**
     * Volatile so that a write from one thread is seen by readers on other threads.
     */
    @Volatile
    private var owner: String? = null

    /** Record that [webAppId] now holds the scripted route (or release it, for null). */
    @Synchronized
    fun setOwner(webAppId: String?) {
        owner = webAppId
    }

    /** Undo the scripted route if [webAppId] holds it. */
    @Synchronized
    fun resetFor(webAppId: String, context: Context) {
        // Only the app that set the route can reset it, so another app's route is never undone
        // here.
        if (owner != webAppId) return
        owner = null
        val audio = context.getSystemService(AudioManager::class.java) ?: return
        // Failures are ignored. By this point the owner is already cleared.
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                audio.clearCommunicationDevice()
            } else {
                audio.isSpeakerphoneOn = false
            }
        }
    }
}
