/*
 * Handles SMS_DELIVER broadcasts by joining the message parts into one body, writing it to the SMS
 * inbox provider as an unread message, and then passing sender and body to BridgeService. The work
 * runs inside goAsync, and the pending result is finished in the finally block on every path.
 */
package app.deft.sms

import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import app.deft.bridge.BridgeService

/**
 * Inbound SMS: stored in the inbox, then handed to the bridge.
 */
class SmsDeliverReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.SMS_DELIVER_ACTION) return
        val pending = goAsync()
        try {
            // A null result returns early, and the finally block still finishes the pending
            // broadcast.
            val messages = Telephony.Sms.Intents.getMessagesFromIntent(intent) ?: return
            // Only the first part supplies the sender; an empty list gives an empty string.
            val from = messages.firstOrNull()?.displayOriginatingAddress.orEmpty()
            // Parts are joined with no separator, so a multipart text comes back in one piece.
            val body = messages.joinToString("") { it.displayMessageBody.orEmpty() }

            val values = ContentValues().apply {
                put(Telephony.Sms.ADDRESS, from)
                put(Telephony.Sms.BODY, body)
                put(Telephony.Sms.DATE, System.currentTimeMillis())
                put(Telephony.Sms.READ, 0)
                put(Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_INBOX)
            }
            context.contentResolver.insert(Telephony.Sms.Inbox.CONTENT_URI, values)

            BridgeService.incomingSms(context, from, body)
        } finally {
            pending.finish()
        }
    }
}
