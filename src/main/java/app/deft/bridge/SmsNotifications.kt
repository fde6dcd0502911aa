/*
 * Both methods post through the shared "incoming_sms" channel, recreating it on every call before
 * posting. Each builds an immutable pending intent to the host activity for the web app and posts
 * a notice that clears itself when tapped. Any failure while posting is dropped. SMS and MMS use
 * different request codes and notification IDs, so their notices stay separate.
 */
package app.deft.bridge

import android.content.Context
import android.app.PendingIntent
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.deft.R
import app.deft.ui.host.WebViewHostActivity

/**
 * Posts a system notification for an incoming SMS or MMS that names the
 * sender but includes no message content; tapping it opens the web app.
 */
object SmsNotifications {
    private const val CHANNEL = "incoming_sms"

    /**
     * The notification ID is the sender's hash, so a later SMS from the same sender replaces the
     * earlier notice rather than adding a second one.
     */
    fun notify(context: Context, webAppId: String, from: String) {
        val nm = NotificationManagerCompat.from(context)
        nm.createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL, NotificationManagerCompat.IMPORTANCE_HIGH)
                .setName(context.getString(R.string.sms_channel))
                .build(),
        )
        val open = WebViewHostActivity.intent(context, webAppId)
        // The request code is the web app's hash, so each web app reuses one pending intent, and
        // FLAG_UPDATE_CURRENT refreshes it with the new intent.
        val pending = PendingIntent.getActivity(
            context, webAppId.hashCode(), open,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val n = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("SMS from $from")
            .setContentText("Open the SMS web app to read it. Message body is not shown here.")
            .setContentIntent(pending)
            .setAutoCancel(true)
            .build()
        // Any exception from posting is caught and discarded, so the caller never sees it.
        runCatching { nm.notify(from.hashCode(), n) }
    }

    /** An incoming MMS: the notice names the sender but not the attachment. */
    fun notifyMms(context: Context, webAppId: String, from: String) {
        val nm = NotificationManagerCompat.from(context)
        nm.createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL, NotificationManagerCompat.IMPORTANCE_HIGH)
                .setName(context.getString(R.string.sms_channel))
                .build(),
        )
        val open = WebViewHostActivity.intent(context, webAppId)
        // The +1 keeps this pending intent apart from the SMS one for the same web app.
        val pending = PendingIntent.getActivity(
            context, webAppId.hashCode() + 1, open,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val n = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("MMS from $from")
            .setContentText("Open the SMS web app to read it. Attachment is not shown here.")
            .setContentIntent(pending)
            .setAutoCancel(true)
            .build()
        // Adding "mms" before hashing gives MMS notices IDs apart from SMS ones, so each kind
        // replaces only its own earlier notice from that sender.
        runCatching { nm.notify((from + "mms").hashCode(), n) }
    }
}
