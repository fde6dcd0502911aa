package app.deft.bridge

import app.deft.share.ShareInbox

/** Result of an intent request: success flag, returned [data] or [items], and any error. */
internal data class IntentReply(
    val ok: Boolean,
    val data: String?,
    val items: List<ShareInbox.Item>,
    val error: BridgeOutcome.Err? = null,
)
