package app.deft.bridge

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationChannelGroupCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.RemoteInput
import app.deft.R
import app.deft.ui.host.WebViewHostActivity

/**
 * Richer notification engine: channels per app, rich content (images/
 * progress/groups/replies), stable update-by-id and cancel-by-id, querying the
 * active set, and tap / action / dismiss / inline-reply callbacks routed back into
 * each saved app's WebView (see [NotifyActionReceiver]). All per-app via the
 * channel-group + composite tag isolation in [NotifySpec].
 *
 * Channels + group are created on demand, so an app that hasn't called
 * [createChannel] still gets a sane default "Notifications"
 * channel the first time it posts — no silent failures.
 */
object OriginNotifications {

    private const val LEGACY_CHANNEL = "webapp_notify"

    /** Backwards-compatible flat post (title/body/url) — no id, no app isolation. */
    fun post(context: Context, webAppId: String, title: String, body: String, url: String? = null) {
        val nm = NotificationManagerCompat.from(context)
        nm.createNotificationChannel(
            NotificationChannelCompat.Builder(LEGACY_CHANNEL, NotificationManagerCompat.IMPORTANCE_DEFAULT)
                .setName(context.getString(R.string.notify_channel)).build(),
        )
        val open = WebViewHostActivity.intent(context, webAppId, url)
        // The same app, title and url reuse one PendingIntent, so its url extra stays the one
        // each post was built with.
        val pending = PendingIntent.getActivity(
            context, (webAppId + "|" + title + "|" + url).hashCode(), open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val n = NotificationCompat.Builder(context, LEGACY_CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title).setContentText(body)
            .setContentIntent(pending).setAutoCancel(true).build()
        // The id is hashed from the current time, so each legacy post adds a new entry and can't
        // be updated or cancelled by id.
        runCatching { nm.notify((webAppId + System.currentTimeMillis()).hashCode(), n) }
    }

    // ── channels (per-app group) ──────────────────────────────────────────

    private fun ensureGroup(context: Context, webAppId: String, appName: String) {
        NotificationManagerCompat.from(context).createNotificationChannelGroup(
            NotificationChannelGroupCompat.Builder(NotifySpec.groupId(webAppId)).setName(appName).build(),
        )
    }

    fun createChannel(context: Context, webAppId: String, appName: String, channel: NotifySpec.Channel) {
        ensureGroup(context, webAppId, appName)
        val importance = when (channel.importance) {
            NotifySpec.Importance.MIN -> NotificationManagerCompat.IMPORTANCE_MIN
            NotifySpec.Importance.LOW -> NotificationManagerCompat.IMPORTANCE_LOW
            NotifySpec.Importance.DEFAULT -> NotificationManagerCompat.IMPORTANCE_DEFAULT
            NotifySpec.Importance.HIGH -> NotificationManagerCompat.IMPORTANCE_HIGH
        }
        NotificationManagerCompat.from(context).createNotificationChannel(
            NotificationChannelCompat.Builder(NotifySpec.androidChannelId(webAppId, channel.id), importance)
                .setName(channel.name).setDescription(channel.description)
                .setGroup(NotifySpec.groupId(webAppId)).build(),
        )
    }

    /** Channel ids and names belonging to this app. */
    fun channels(context: Context, webAppId: String): List<Pair<String, String>> {
        // An empty local id gives the app's channel prefix. removePrefix turns each match back
        // into the app-local id.
        val prefix = NotifySpec.androidChannelId(webAppId, "")
        return NotificationManagerCompat.from(context).notificationChannelsCompat
            .filter { it.id.startsWith(prefix) }
            .map { it.id.removePrefix(prefix) to (it.name?.toString() ?: "") }
    }

    fun deleteChannel(context: Context, webAppId: String, id: String) {
        NotificationManagerCompat.from(context).deleteNotificationChannel(NotifySpec.androidChannelId(webAppId, id))
    }

    /** Cancel every notification this app posted and remove its channel group. */
    fun removeAll(context: Context, webAppId: String) {
        val nm = NotificationManagerCompat.from(context)
        // Every rich notification is posted with the composite tag and id 0, so cancelling needs
        // that same tag/0 pair.
        active(context, webAppId).forEach { nm.cancel(NotifySpec.tag(webAppId, it), 0) }
        // Failure to delete the group is swallowed, so the cancels above still count.
        runCatching { nm.deleteNotificationChannelGroup(NotifySpec.groupId(webAppId)) }
    }

    // ── posting / querying / canceling by id ──────────────────────────────

    /** Ids of this app's notifications still visible in the system tray. */
    fun active(context: Context, webAppId: String): List<String> {
        // The platform manager is used because it exposes activeNotifications. If the service is
        // missing, the result is empty rather than an error.
        val nm = context.getSystemService(NotificationManager::class.java)
            ?: return emptyList()
        // Entries whose tag idFromTag maps to null are dropped. distinct collapses repeated ids.
        return nm.activeNotifications.mapNotNull { NotifySpec.idFromTag(webAppId, it.tag) }.distinct()
    }

    fun cancel(context: Context, webAppId: String, id: String) {
        NotificationManagerCompat.from(context).cancel(NotifySpec.tag(webAppId, id), 0)
    }

    /** Unique request code per (app,id,action) so PendingIntent actions don't collide. */
    private fun requestCode(webAppId: String, id: String, what: String) = (webAppId + "|" + id + "|" + what).hashCode()

    private fun actionIntent(context: Context, webAppId: String, id: String, action: String, mutable: Boolean): PendingIntent {
        val intent = Intent(context, NotifyActionReceiver::class.java).apply {
            this.action = "app.deft.NOTIFY_ACTION"
            putExtra("webAppId", webAppId)
            putExtra("notifyId", id)
            putExtra("notifyAction", action)
        }
        // Only the reply action is mutable, so the system can attach the RemoteInput text.
        // FLAG_UPDATE_CURRENT swaps in fresh extras when the request code matches.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or
            (if (mutable) PendingIntent.FLAG_MUTABLE else PendingIntent.FLAG_IMMUTABLE)
        return PendingIntent.getBroadcast(context, requestCode(webAppId, id, action), intent, flags)
    }

    private fun openIntent(context: Context, webAppId: String, id: String, action: String, url: String?): PendingIntent {
        val payload = NotifyActionReceiver.payload(id, action, null)
        val open = WebViewHostActivity.intent(context, webAppId, url).putExtra(EXTRA_NOTIFY_EVENT, payload)
        // The "open:" prefix gives tap and open actions request codes apart from the broadcast
        // codes for the same action name.
        return PendingIntent.getActivity(
            context, requestCode(webAppId, id, "open:$action"), open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /** Post (or update-in-place via stable id) a rich notification. Throws on unknown channel. */
    fun post(context: Context, webAppId: String, appName: String, spec: NotifySpec.Post) {
        val nm = NotificationManagerCompat.from(context)
        val androidChannel = NotifySpec.androidChannelId(webAppId, spec.channel)
        // A missing "default" channel is created on demand. Any other missing channel throws
        // before anything is built or posted.
        if (nm.getNotificationChannelCompat(androidChannel) == null) {
            if (spec.channel == "default") createChannel(context, webAppId, appName, NotifySpec.Channel("default", "Notifications", NotifySpec.Importance.DEFAULT, null))
            else throw IllegalArgumentException("unknown channel ${spec.channel}; create it first")
        }

        val builder = NotificationCompat.Builder(context, androidChannel)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(spec.title).setContentText(spec.body)
            .setSubText(appName)
            .setContentIntent(openIntent(context, webAppId, spec.id, "tap", spec.url))
            .setDeleteIntent(actionIntent(context, webAppId, spec.id, "dismiss", mutable = false))
            .setAutoCancel(!spec.ongoing).setOngoing(spec.ongoing)
            .setOnlyAlertOnce(spec.silent).setSilent(spec.silent)

        // Bad Base64 or undecodable bytes yield null here, so the notification falls back to the
        // text styles below.
        val bmp = spec.imageBase64?.let { b64 ->
            runCatching {
                val bytes = Base64.decode(b64, Base64.DEFAULT)
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = 1 })
            }.getOrNull()
        }
        if (bmp != null) {
            // A null big large icon keeps the picture from also showing as the icon when expanded.
            // The cast picks the Bitmap overload.
            builder.setLargeIcon(bmp).setStyle(
                NotificationCompat.BigPictureStyle().bigPicture(bmp).bigLargeIcon(null as Bitmap?),
            )
        } else if (spec.body.length > 60) {
            // Long bodies without an image get expandable text
            builder.setStyle(NotificationCompat.BigTextStyle().bigText(spec.body))
        }
        spec.progress?.let { builder.setProgress(it.max, it.value, it.indeterminate) }
        // The app id is part of the group key, so same-named groups from different apps never
        // merge.
        spec.group?.let { builder.setGroup("deft:$webAppId:$it") }

        for (a in spec.actions) {
            val pi = if (a.open) openIntent(context, webAppId, spec.id, a.id, spec.url)
            else actionIntent(context, webAppId, spec.id, a.id, mutable = false)
            // Icon 0 posts the action with no icon.
            builder.addAction(0, a.title, pi)
        }
        spec.reply?.let { r ->
            val input = RemoteInput.Builder("deft.reply").setLabel(r.label).build()
            builder.addAction(
                NotificationCompat.Action.Builder(0, r.title, actionIntent(context, webAppId, spec.id, r.actionId, mutable = true))
                    .addRemoteInput(input).setAllowGeneratedReplies(false).build(),
            )
        }

        // Tag plus the fixed id 0 means re-posting the same spec.id replaces the existing
        // notification in place instead of adding one.
        nm.notify(NotifySpec.tag(webAppId, spec.id), 0, builder.build())
    }

    /** Extra carried on the tap intent into WebViewHostActivity. */
    const val EXTRA_NOTIFY_EVENT = "deft.notifyEvent"
}
