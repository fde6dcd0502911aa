/*
 * Keyboard shortcut handler for the prompt field. A true result tells Compose the event was
 * consumed, and false lets it pass on, for example so a plain Enter still reaches the text field.
 */
package app.deft.ui.agent

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import app.deft.agent.AgentAttachment

/** Sends the draft on Ctrl/Meta + Enter; consumes the key even when sending is not possible. */
internal class SendOnEnterKey(private val draft: String, private val attachments: List<AgentAttachment>, private val busy: Boolean, private val onSend: () -> Unit) :
    (KeyEvent) -> Boolean {
    override operator fun invoke(it: KeyEvent): Boolean {
        // Only key-down is handled, so the matching key-up falls through and returns false.
        if (it.type != KeyEventType.KeyDown) return false
        if (it.key != Key.Enter && it.key != Key.NumPadEnter) return false
        if (!it.isCtrlPressed && !it.isMetaPressed) return false
        // A blank draft with no attachments sends nothing, yet the chord is still consumed below.
        if (draft.isNotBlank() || attachments.isNotEmpty()) {
            // A busy state suppresses sending silently.
            if (!busy) onSend()
        }
        return true
    }
}
