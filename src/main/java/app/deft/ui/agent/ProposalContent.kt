/*
 * Renders the body of a suggested-prompt card in a padded column: a label, the proposal text, and
 * a row of two buttons. The buttons only forward clicks to the caller's callbacks, so the caller
 * owns both sending and removing the proposal. Busy and the pending tool list are fixed vals, so
 * the caller must build a new instance for a changed state to show.
 */
package app.deft.ui.agent

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.deft.agent.PendingTool

/** Suggested-prompt card with send and remove actions. */
internal class ProposalContent(private val proposal: String, private val onSendProposal: () -> Unit, private val busy: Boolean, private val pending: List<PendingTool>, private val onRemoveProposal: () -> Unit) :
    @Composable () -> Unit {

    @Composable
    override operator fun invoke() {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                "Suggested prompt",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Text(proposal, style = MaterialTheme.typography.bodySmall)
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Send needs both conditions. With busy false but one PendingTool in the list, it
                // stays disabled.
                Button(onClick = onSendProposal, enabled = !busy && pending.isEmpty()) {
                    Text("Send")
                }
                // Remove checks only busy, so a proposal can still be discarded while tool calls
                // are pending.
                TextButton(onClick = onRemoveProposal, enabled = !busy) {
                    Text("Remove")
                }
            }
        }
    }
}
