/*
 * Downloads an incoming MMS and delivers it to the system inbox and to BridgeService.
 * startDownload creates an empty file in the cache's mms folder and asks SmsManager to write the
 * message into it. When the download finishes, a broadcast with ACTION_DOWNLOADED carries the file
 * path and the notification's sender and subject back to onReceive. onReceive reads and deletes
 * the file, parses it, and saves the message with insertInbox when parsing succeeds. It then
 * reports the sender and subject, falling back to the notification's values when parsing fails or
 * a field is blank.
 */
package app.deft.sms

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Telephony
import android.telephony.SmsManager
import android.util.Log
import androidx.core.content.FileProvider
import app.deft.bridge.BridgeService
import java.io.File

/**
 * Downloads an MMS message's body.
 *
 * SmsManager fetches the message and writes the raw MMS PDU bytes into a temp
 * file. We parse that file, store it in the system MMS provider and pass the
 * sender and subject on to BridgeService.
 */
class MmsDownloadReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION_DOWNLOADED) return
        // A broadcast without a path is ignored. Nothing is reported for it.
        val path = intent.getStringExtra(EXTRA_PATH) ?: return
        val fallbackFrom = intent.getStringExtra(EXTRA_FROM).orEmpty()
        val fallbackSubject = intent.getStringExtra(EXTRA_SUBJECT).orEmpty()

        val file = downloadFile(context, path) ?: return
        // If the file cannot be read, onReceive returns before reporting anything.
        val bytes = runCatching { file.readBytes() }.getOrNull() ?: return
        file.delete()

        val parsed = MmsPdu.parseRetrieve(bytes)
        // If parsing returns null, or the parsed sender is null or blank, the notification's
        // sender is used. For example, a parsed from of "" gives fallbackFrom.
        val from = parsed?.from?.ifBlank { fallbackFrom } ?: fallbackFrom
        val subject = parsed?.subject?.ifBlank { fallbackSubject } ?: fallbackSubject

        if (parsed != null) {
            insertInbox(context, from, subject, parsed)
        }
        // This is reached whether or not parsing succeeded. An unparsed message is still reported,
        // using the fallback fields.
        BridgeService.incomingMms(context, from, subject)
    }

    /**
     * Accepts the path only if its canonical parent is exactly cacheDir/mms. Any other path, a
     * file in a subfolder of mms, or an error while resolving the path gives null.
     */
    private fun downloadFile(context: Context, path: String): File? = runCatching {
        val dir = File(context.cacheDir, "mms").canonicalFile
        val file = File(path).canonicalFile
        if (file.parentFile == dir) file else null
    }.getOrNull()

    companion object {
        const val ACTION_DOWNLOADED = "app.deft.MMS_DOWNLOADED"
        const val EXTRA_PATH = "path"
        const val EXTRA_FROM = "from"
        const val EXTRA_SUBJECT = "subject"

        /** Kick off a download for a notification. Result arrives via ACTION_DOWNLOADED. */
        fun startDownload(context: Context, notification: MmsNotification) {
            val dir = File(context.cacheDir, "mms").apply { mkdirs() }
            // The file must already exist so that FileProvider can return a content URI that
            // SmsManager writes the PDU into.
            val tempFile = File(dir, "in_${System.currentTimeMillis()}.pdu").apply { writeBytes(ByteArray(0)) }
            val tempUri = FileProvider.getUriForFile(
                context, "${context.packageName}.files", tempFile
            )
            val done = Intent(context, MmsDownloadReceiver::class.java).apply {
                action = ACTION_DOWNLOADED
                putExtra(EXTRA_PATH, tempFile.absolutePath)
                putExtra(EXTRA_FROM, notification.from)
                putExtra(EXTRA_SUBJECT, notification.subject)
            }
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            // The request code comes from the unique file name. Because of FLAG_UPDATE_CURRENT,
            // two downloads with the same request code would share one PendingIntent, and the
            // later one's extras would replace the earlier one's.
            val pending = PendingIntent.getBroadcast(
                context, tempFile.name.hashCode(), done, flags
            )
            val smsManager = SmsManager.getDefault()
            runCatching {
                smsManager.downloadMultimediaMessage(
                    context, notification.contentLocation, tempUri, null, pending
                )
            }.onFailure {
                // Only an exception thrown by the call itself ends up here. A download that fails
                // later still arrives through the broadcast.
                Log.w("MmsDownload", "download failed", it)
                tempFile.delete()
                // report the message anyway using the notification's header fields
                BridgeService.incomingMms(context, notification.from, notification.subject)
            }
        }

        /** Mirror the parsed message into the system MMS provider. */
        fun insertInbox(
            context: Context, from: String, subject: String, parsed: RetrievedMms
        ) {
            val resolver: ContentResolver = context.contentResolver
            val values = ContentValues().apply {
                put("msg_box", Telephony.Mms.MESSAGE_BOX_INBOX)
                // The provider stores the date in seconds, so 5,500 ms becomes 5.
                put("date", System.currentTimeMillis() / 1000)
                put("read", 0)
                if (subject.isNotBlank()) put("sub", subject.take(100))
            }
            val uri = resolver.insert(Telephony.Mms.Inbox.CONTENT_URI, values) ?: return
            // The new row's id links the address and part rows to this message.
            val id = uri.lastPathSegment ?: return

            if (from.isNotBlank()) {
                val addr = ContentValues().apply {
                    put("address", from)
                    put("type", 137) // PduHeaders.FROM
                    put("msg_id", id.toLong())
                    put("charset", 106) // UTF-8
                }
                resolver.insert(Uri.parse("content://mms/$id/addr"), addr)
            }
            for (part in parsed.parts) {
                val pv = ContentValues().apply {
                    put("mid", id.toLong())
                    put("ct", part.mime)
                    put("fn", part.name)
                    put("name", part.name)
                    if (part.text != null) put("text", part.text)
                }
                val partUri = resolver.insert(Uri.parse("content://mms/$id/part"), pv)
                // Binary content is streamed into the part row only when the part has no text, the
                // insert returned a URI, and there are bytes to write.
                if (part.text == null && partUri != null && part.bytes.isNotEmpty()) {
                    resolver.openOutputStream(partUri)?.use { it.write(part.bytes) }
                }
            }
        }
    }
}
