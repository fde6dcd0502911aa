/*
 * Handles WAP-push deliveries by parsing the payload as an MMS notification. When the notification
 * has a non-blank content location, a copy with the resolved sender and subject goes to
 * MmsDownloadReceiver for download. Otherwise the sender and subject go straight to BridgeService.
 */
package app.deft.sms

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import app.deft.bridge.BridgeService

/**
 * Inbound MMS arrives as a WAP-push notification.
 */
class WapPushDeliverReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION) return
        val pending = goAsync()
        try {
            // A missing payload becomes an empty array, so parsing and sender extraction still
            // run.
            val data = intent.getByteArrayExtra("data") ?: ByteArray(0)
            val notification = MmsPdu.parseNotification(data)
            // A blank parsed sender counts as missing and falls through to the intent extras and
            // payload scan.
            val sender = notification?.from?.ifBlank { null } ?: extractSender(intent, data)
            val subject = notification?.subject ?: ""
            if (notification != null && notification.contentLocation.isNotBlank()) {
                // An MMS notification: download the real message before notifying the agent.
                MmsDownloadReceiver.startDownload(context, notification.copy(from = sender, subject = subject))
            } else {
                // No downloadable location — surface it directly.
                BridgeService.incomingMms(context, sender, subject)
            }
        } finally {
            pending.finish()
        }
    }

    /**
     * The "address" extra is checked first, then "originating_address", then the raw payload.
     */
    private fun extractSender(intent: Intent, data: ByteArray): String {
        intent.getStringExtra("address")?.let { return it }
        intent.getStringExtra("originating_address")?.let { return it }
        // ISO-8859-1 maps each byte to one character, so any payload decodes. The first run of 7
        // to 15 digits, optionally after "+", is taken, such as "+1234567"; with no match the
        // sender is an empty string.
        val text = String(data, Charsets.ISO_8859_1)
        return Regex("\\+?\\d{7,15}").find(text)?.value ?: ""
    }
}
