/*
 * Checks each granted special access on a daily alarm and asks SpecialReview.decide whether to do
 * nothing, post a reminder or revoke it. The time of the last reminder for each (app, access) pair
 * is stored in SharedPreferences. forget clears that record and cancels the reminder notification.
 * Reminder buttons send KEEP and REMOVE broadcasts to SpecialReviewReceiver carrying the app id
 * and capability id. A reminder and a revocation notice for the same pair share one notification
 * id, so the later one replaces the earlier.
 */
package app.deft.special

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.deft.DeftApp
import app.deft.R
import app.deft.a11y.DeftAccessibilityService
import app.deft.catalog.Capability
import app.deft.catalog.GrantLevel
import app.deft.catalog.Risk
import app.deft.ui.dashboard.DashboardActivity

/**
 * Runs [SpecialReview] over granted special access: posts one reminder per (app, access) and
 * revokes access that stays unused. Driven by one repeating daily alarm.
 */
object SpecialReviewRunner {

    private const val PREFS = "special_review"
    /**
     * The probe and the real alarm intent must use the same request code and action, or the
     * FLAG_NO_CREATE lookup would never find the existing PendingIntent.
     */
    private const val ALARM_REQUEST = 6209953
    const val CHANNEL = "special_review"

    /**
     * For example, app "w1" and access "camera" give "w1|camera". This string is the preference
     * key and is also hashed into the notification and PendingIntent request codes.
     */
    private fun key(webAppId: String, capId: String) = "$webAppId|$capId"
    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** The id a reminder for this (app, access) is posted under, so the receiver can cancel it. */
    fun reminderId(webAppId: String, capId: String): Int = "special-review|${key(webAppId, capId)}".hashCode()

    /** Schedule the daily check if it is not already scheduled. */
    fun ensureScheduled(context: Context) {
        val ctx = context.applicationContext
        val probe = Intent(ctx, SpecialReviewReceiver::class.java).setAction("app.deft.special.CHECK")
        // FLAG_NO_CREATE returns null unless a matching PendingIntent already exists. A match
        // means scheduling already happened, so a repeat call leaves the existing schedule and its
        // first fire time unchanged.
        if (PendingIntent.getBroadcast(ctx, ALARM_REQUEST, probe,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_NO_CREATE) != null) return
        val pending = PendingIntent.getBroadcast(ctx, ALARM_REQUEST, probe,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val am = ctx.getSystemService(AlarmManager::class.java) ?: return
        // RTC does not wake the device, and the first check comes one day after scheduling.
        // Because the alarm is inexact, the system may shift each firing.
        am.setInexactRepeating(
            AlarmManager.RTC, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY,
            AlarmManager.INTERVAL_DAY, pending
        )
    }

    /** One pass over every granted special access. */
    suspend fun runCheck(context: Context, now: Long = System.currentTimeMillis()) {
        val ctx = context.applicationContext
        val repo = DeftApp.instance.repository
        val prefs = prefs(ctx)
        for (grant in repo.grantedSpecial()) {
            val cap = Capability.fromId(grant.capability) ?: continue
            val k = key(grant.webAppId, cap.id)
            // A stored -1 (the default when nothing is stored) becomes null, meaning this pair has
            // never been reminded.
            val reminded = prefs.getLong(k, -1L).takeIf { it >= 0 }
            when (SpecialReview.decide(grant.grantedAt, repo.lastUsed(grant.webAppId, cap.id), reminded, now)) {
                SpecialReview.Action.NONE -> Unit
                SpecialReview.Action.REMIND -> {
                    // If the app record is missing, the pass skips the reminder without recording
                    // a time, so REMIND can come up again on the next pass.
                    val app = repo.getApp(grant.webAppId)?.name ?: continue
                    // Buttons are left off while accessibility is watching, because keep refuses
                    // to act in that state.
                    postReminder(ctx, grant.webAppId, app, cap, withButtons = !a11yWatching())
                    // The time is recorded even if posting failed, because postReminder swallows
                    // notify errors.
                    prefs.edit().putLong(k, now).apply()
                }
                SpecialReview.Action.REVOKE -> {
                    // Revocation goes ahead even without an app record, with a generic name in the
                    // notice.
                    val app = repo.getApp(grant.webAppId)?.name ?: "An app"
                    repo.setGrant(grant.webAppId, cap, GrantLevel.DENIED, false)
                    repo.log(grant.webAppId, "special", cap.id, null, "auto_revoked")
                    postRevoked(ctx, grant.webAppId, app, cap)
                }
            }
        }
    }

    /** True while the accessibility service runs and some app holds the "a11y" special access. */
    private suspend fun a11yWatching(): Boolean =
        DeftAccessibilityService.instance != null &&
            DeftApp.instance.repository.specialHolder("a11y") != null

    /** Keep a single access and clear its reminder. */
    suspend fun keep(context: Context, webAppId: String, cap: Capability) {
        // Only capabilities with SPECIAL risk are handled; any other capability returns without
        // change.
        if (cap.risk != Risk.SPECIAL) return
        // Nothing is kept while the accessibility service is watching.
        if (a11yWatching()) return
        val repo = DeftApp.instance.repository
        repo.keepGrant(webAppId, cap)
        repo.log(webAppId, "special", cap.id, null, "kept")
        // Clearing the stored reminder time lets a later unused period earn a fresh reminder.
        forget(context, webAppId, cap)
    }

    /** Remove a special access from an app. */
    suspend fun remove(context: Context, webAppId: String, cap: Capability) {
        // The same SPECIAL-only guard as keep applies.
        if (cap.risk != Risk.SPECIAL) return
        val repo = DeftApp.instance.repository
        repo.setGrant(webAppId, cap, GrantLevel.DENIED)
        repo.log(webAppId, "special", cap.id, null, "removed")
    }

    /** Drop per-(app, access) bookkeeping when a grant is revoked or denied another way. */
    fun forget(context: Context, webAppId: String, cap: Capability) {
        prefs(context).edit().remove(key(webAppId, cap.id)).apply()
        NotificationManagerCompat.from(context.applicationContext).cancel(reminderId(webAppId, cap.id))
    }

    /**
     * Loops over every SPECIAL capability, whether or not it was ever granted; forget on an
     * unknown pair just removes nothing.
     */
    fun forgetApp(context: Context, webAppId: String) {
        for (cap in Capability.entries) if (cap.risk == Risk.SPECIAL) forget(context, webAppId, cap)
    }

    private fun ensureChannel(ctx: Context) {
        // This runs before every post. Creating a channel that already exists keeps the channel
        // and does not duplicate it.
        NotificationManagerCompat.from(ctx).createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL, NotificationManagerCompat.IMPORTANCE_DEFAULT)
                .setName("Permission reminders")
                .setDescription("Asks whether apps should keep special access they have not used.")
                .build()
        )
    }

    private fun openDashboard(ctx: Context, code: Int): PendingIntent {
        // Passing the notification id as the request code gives each pair its own content
        // PendingIntent.
        return PendingIntent.getActivity(ctx, code, DashboardActivity.intent(ctx, "apps"),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    /** The keep or remove button for the reminder targeting this (app, access). */
    private fun action(ctx: Context, action: String, webAppId: String, cap: Capability): PendingIntent {
        val intent = Intent(ctx, SpecialReviewReceiver::class.java).setAction(action)
            .putExtra("webAppId", webAppId)
            .putExtra("capability", cap.id)
        // Extras do not count when matching PendingIntents, so each action and pair needs its own
        // request code. Otherwise FLAG_UPDATE_CURRENT would overwrite one button's extras with
        // another's.
        return PendingIntent.getBroadcast(ctx, (action + key(webAppId, cap.id)).hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    private fun postReminder(ctx: Context, webAppId: String, app: String, cap: Capability, withButtons: Boolean) {
        ensureChannel(ctx)
        val id = reminderId(webAppId, cap.id)
        val builder = NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Still want $app to have \"${cap.title}\"?")
            .setContentText("It has not used it for 30 days. It is removed after 90 days without use.")
            .setStyle(NotificationCompat.BigTextStyle().bigText(
                "$app has not used \"${cap.title}\" for 30 days. If it stays unused, Deft removes it after 90 days."
            ))
            .setContentIntent(openDashboard(ctx, id))
        if (withButtons) {
            builder.addAction(0, "Keep", action(ctx, "app.deft.special.KEEP", webAppId, cap))
            builder.addAction(0, "Remove", action(ctx, "app.deft.special.REMOVE", webAppId, cap))
        }
        val n = builder.setAutoCancel(true).build()
        // Any exception from notify, such as a missing notification permission, is dropped
        // silently.
        runCatching { NotificationManagerCompat.from(ctx).notify(id, n) }
    }

    private fun postRevoked(ctx: Context, webAppId: String, app: String, cap: Capability) {
        ensureChannel(ctx)
        // Reusing the reminder id replaces any reminder for this pair that is still showing.
        val id = reminderId(webAppId, cap.id)
        val n = NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Removed from $app: ${cap.title}")
            .setContentText("It was not used for 90 days. You can allow it again from the app's card.")
            .setContentIntent(openDashboard(ctx, id))
            .setAutoCancel(true).build()
        runCatching { NotificationManagerCompat.from(ctx).notify(id, n) }
    }
}
