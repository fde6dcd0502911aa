/*
 * Voice interaction service that adds nothing to the platform base class.
 */
package app.deft.assist

import android.service.voice.VoiceInteractionService

class DeftVoiceInteractionService : VoiceInteractionService()
