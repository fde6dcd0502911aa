package app.deft.special

import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.deft.DeftApp
import app.deft.R
import app.deft.catalog.Capability
import app.deft.catalog.isGranted
import app.deft.ui.dashboard.DashboardActivity
import java.util.concurrent.ConcurrentHashMap

/**
 * Tracks the special-access capabilities that are currently in use and shows
 * one ongoing notification per active capability while they are.
 *
 * Tapping the notification opens the dashboard on its apps section, where the
 * permission can be seen or removed. Ongoing + low-importance = visible, never
 * intrusive.
 */
object SpecialUse {

    const val CHANNEL = "special_use"

    /**
     * A concurrent set, because start and stop can run on background threads, such as the
     * receiver's IO scope.
     */
    private val active: MutableSet<String> = ConcurrentHashMap.newKeySet()

    private fun key(webAppId: String, cap: Capability) = "$webAppId|${cap.id}"

    /** Stable notification id for one (app, capability) usage. */
    fun notificationId(webAppId: String, cap: Capability): Int =
        "special-use|${key(webAppId, cap)}".hashCode()

    /**
     * Marks [cap] as in use for [webAppId] and shows its notification when the
     * capability is granted. Safe to call repeatedly; the channel is created
     * on each call. No-op + false when not granted or the app is unknown.
     */
    suspend fun start(context: Context, webAppId: String, cap: Capability): Boolean {
        val repo = DeftApp.instance.repository
        // The grant is checked first, so nothing is recorded or shown for an ungranted capability.
        if (!repo.grantLevel(webAppId, cap).isGranted()) return false
        val app = repo.getApp(webAppId) ?: return false

        val ctx = context.applicationContext
        val nm = NotificationManagerCompat.from(ctx)
        nm.createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName("Special access in use")
                .setDescription(
                    "Shows while an app uses a power such as reading your " +
                        "notifications or your screen."
                )
                .build()
        )
        // String.hashCode depends only on the characters, so the same pair gets the same id after
        // a restart; different pairs can still collide.
        val id = notificationId(webAppId, cap)
        // Using the notification id as the request code gives each pair its own PendingIntent.
        val openPending = PendingIntent.getActivity(
            ctx,
            id,
            DashboardActivity.intent(ctx, "apps"),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("${app.name} is using: ${cap.title}")
            .setContentText("Tap to see or remove this permission.")
            .setContentIntent(openPending)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .build()

        // The pair is recorded before notify, and notify failures are swallowed, so start returns
        // true and isActive reports true even when nothing is shown.
        active += key(webAppId, cap)
        runCatching { nm.notify(notificationId(webAppId, cap), notification) }
        return true
    }

    /** Ends the notification for [cap]/[webAppId] if one is shown. */
    fun stop(context: Context, webAppId: String, cap: Capability) {
        // Removing an absent key or cancelling an id that is not shown does nothing, so stop can
        // be repeated.
        active -= key(webAppId, cap)
        NotificationManagerCompat.from(context.applicationContext)
            .cancel(notificationId(webAppId, cap))
    }

    /** Ends the special-use notifications of one app for every capability that persists while active. */
    fun stopAll(context: Context, webAppId: String) {
        // Capabilities without persistentWhileActive keep their active entry and their
        // notification.
        Capability.entries.filter { it.persistentWhileActive }.forEach { stop(context, webAppId, it) }
    }

    fun isActive(webAppId: String, cap: Capability): Boolean =
        key(webAppId, cap) in active
}
