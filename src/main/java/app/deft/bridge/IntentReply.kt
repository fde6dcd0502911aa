package app.deft.bridge

import app.deft.share.ShareInbox

/** Result of an intent request: success flag, returned [text] or [items], and any error. */
data class IntentReply(
    val ok: Boolean,
    val text: String?,
    val items: List<ShareInbox.Item>,
    val error: BridgeOutcome.Err? = null,
)
