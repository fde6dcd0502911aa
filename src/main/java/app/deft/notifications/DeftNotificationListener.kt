package app.deft.notifications

import android.app.ActivityOptions
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.RemoteInput
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.util.Log

import app.deft.DeftApp
import app.deft.background.BackgroundWake
import app.deft.bridge.BridgeService
import app.deft.bridge.NotificationsSpec
import app.deft.bridge.NotificationsSpec.Action
import app.deft.bridge.NotificationsSpec.Privacy
import app.deft.bridge.NotificationsSpec.Raw
import app.deft.bridge.NotificationsSpec.RecentPosts
import app.deft.catalog.Capability
import app.deft.catalog.isGranted
import app.deft.special.SpecialUse

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/**
 * Notification listener that forwards notifications from other apps to the current
 * `notif-listener` holder, either live over the bridge or through a background wake.
 * While connected, it keeps a SpecialUse claim for that holder.
 */
class DeftNotificationListener : NotificationListenerService() {

    /**
     * Launches on this scope run on at most one IO thread at a time, so updates to usingFor,
     * lastAudit and recent never race across threads, though they can still interleave where a
     * call suspends. The SupervisorJob keeps one failed launch from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))
    /**
     * Read by syncUse, which only keeps a claim while this is true.
     */
    @Volatile private var connected = false
    /**
     * Holder whose SpecialUse claim is currently started, or null when none is held.
     */
    @Volatile private var usingFor: String? = null
    /**
     * Remembers recent content per notification key so an unchanged re-post is not forwarded
     * again.
     */
    private val recent = RecentPosts()
    /**
     * Caches app labels per package. A lookup that fails caches the package name itself.
     */
    private val labels = ConcurrentHashMap<String, String>()
    /**
     * Time of the last audit entry. It is written only from scope coroutines.
     */
    private var lastAudit = 0L

    override fun onListenerConnected() {
        // Set before the launch so that syncUse resolves a non-null target.
        connected = true
        instance = this
        scope.launch { syncUse(currentHolder()) }
    }

    override fun onListenerDisconnected() {
        connected = false
        // Only cleared if it still points here, so a newer connected instance is not dropped.
        if (instance === this) instance = null
        // With connected now false, syncUse turns any holder into a null target and releases the
        // claim.
        scope.launch { syncUse(null) }
    }

    override fun onDestroy() {
        connected = false
        if (instance === this) instance = null
        // Stopped directly rather than through the scope, because scope.cancel() below would stop
        // a launched call from running.
        usingFor?.let { SpecialUse.stop(this, it, CAP) }
        usingFor = null
        scope.cancel()
        super.onDestroy()
    }

    override fun onNotificationPosted(sbn: StatusBarNotification?, rankingMap: RankingMap?) {
        sbn ?: return
        if (!NotificationsSpec.forwardable(sbn.packageName, packageName)) return
        // Privacy is read when the notification is posted. If shaping throws, the notification is
        // silently skipped.
        val shaped = runCatching { shape(sbn, rankingMap, privacy()) }.getOrNull() ?: return
        val ongoing = sbn.isOngoing
        scope.launch {
            // The repeat check runs inside the scope, so posts are compared one at a time.
            if (recent.isRepeat(sbn.key, NotificationsSpec.content(shaped))) return@launch
            // Whether an undelivered post may wake the holder in the background depends only on
            // its ongoing flag.
            deliver("notifications.posted", shaped.toString(), NotificationsSpec.wakesBackground(ongoing))
        }
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification?, rankingMap: RankingMap?, reason: Int) {
        sbn ?: return
        if (!NotificationsSpec.forwardable(sbn.packageName, packageName)) return
        scope.launch {
            // Forgetting the key means a later post with the same key and identical content is
            // forwarded again.
            recent.forget(sbn.key)
            deliver("notifications.removed",
                NotificationsSpec.removedPayload(sbn.key, reason), wake = false)
        }
    }

    /** The current `notif-listener` holder, or null. */
    suspend fun currentHolder(): String? =
        DeftApp.instance.repository.specialHolder("notif-listener")

    /**
     * Each delivery looks up the holder again and syncs the claim first, so a change of holder
     * moves the claim even before any grant check. It tries a live bridge emit, and only if that
     * fails falls back to a background wake, when wake allows one. Only live deliveries are
     * audited.
     */
    private suspend fun deliver(event: String, payload: String, wake: Boolean) {
        val app = DeftApp.instance
        val repo = app.repository
        val holder = currentHolder()
        syncUse(holder)
        if (holder == null) return
        if (!repo.grantLevel(holder, CAP).isGranted()) return

        val bridge = BridgeService.instanceOrNull()
        if (bridge != null && bridge.emitLive(holder, event, payload)) {
            audit(holder, event)
            return
        }
        // A failed wake is swallowed, and the event is dropped.
        if (wake) runCatching { BackgroundWake.wake(this, "notification", payload, holder) }
    }

    private suspend fun audit(holder: String, event: String) {
        val now = System.currentTimeMillis()
        // NotificationsSpec.auditDue throttles logging against the previous entry's time.
        if (!NotificationsSpec.auditDue(lastAudit, now)) return
        lastAudit = now
        DeftApp.instance.repository.log(holder, "notifications", CAP.id, event, "ok")
    }

    /** Moves the SpecialUse claim to the given holder (null releases it); only held while connected. */
    suspend fun syncUse(want: String?) {
        // A disconnected listener never holds a claim, whatever holder is asked for.
        val target = if (connected) want else null
        val cur = usingFor
        // With cur "a" and target "a", the call returns only if the claim is still active. If it
        // lapsed, the code falls through, skips stop because cur equals target, and starts the
        // claim again.
        if (target == cur && (target == null || SpecialUse.isActive(target, CAP))) return
        if (cur != null && cur != target) SpecialUse.stop(this, cur, CAP)
        // When start fails, usingFor becomes null, so the next call tries to start again.
        usingFor = if (target != null && SpecialUse.start(this, target, CAP)) target else null
    }

    private fun privacy(): Privacy {
        val km = getSystemService(android.app.KeyguardManager::class.java)
        val locked = km?.isKeyguardLocked == true
        // Unlocked devices skip the settings lookup entirely.
        if (!locked) return Privacy.UNLOCKED
        val allow = runCatching {
            // A missing setting counts as 1. A read that throws gives 0, so the second Privacy
            // argument is true when the setting is 0 or unreadable.
            Settings.Secure.getInt(contentResolver, "lock_screen_allow_private_notifications", 1)
        }.getOrDefault(0)
        return Privacy(true, allow == 0)
    }

    private fun label(pkg: String): String = labels.getOrPut(pkg) {
        runCatching {
            packageManager.getApplicationLabel(packageManager.getApplicationInfo(pkg, 0)).toString()
        }.getOrDefault(pkg)
    }

    /**
     * Collects raw fields into Raw and lets NotificationsSpec.shape apply privacy. Big title and
     * big text take precedence over the plain ones. Channel lockscreen visibility falls back to
     * VISIBILITY_NO_OVERRIDE when there is no ranking, no channel or an error.
     */
    private fun shape(sbn: StatusBarNotification, ranking: RankingMap?, p: Privacy): JsonObject {
        val n = sbn.notification
        val e = n.extras
        val pub = n.publicVersion?.extras
        val channelVisibility = runCatching {
            val r = Ranking()
            if (ranking != null && ranking.getRanking(sbn.key, r)) {
                r.channel?.lockscreenVisibility
            } else null
        }.getOrNull() ?: NotificationManager.VISIBILITY_NO_OVERRIDE
        // Each action is reduced to its title and whether any of its remote inputs accepts
        // free-form text. That is the same test reply uses to find a reply field, and the list
        // keeps the indices reply expects.
        val raw = Raw(
            key = sbn.key, pkg = sbn.packageName, appLabel = label(sbn.packageName),
            title = (e.getCharSequence(Notification.EXTRA_TITLE_BIG)
                ?: e.getCharSequence(Notification.EXTRA_TITLE))?.toString(),
            text = (e.getCharSequence(Notification.EXTRA_BIG_TEXT)
                ?: e.getCharSequence(Notification.EXTRA_TEXT))?.toString(),
            subText = e.getCharSequence(Notification.EXTRA_SUB_TEXT)?.toString(),
            time = sbn.postTime, category = n.category, ongoing = sbn.isOngoing,
            visibility = n.visibility, channelLockscreen = channelVisibility,
            publicTitle = pub?.getCharSequence(Notification.EXTRA_TITLE)?.toString(),
            publicText = pub?.getCharSequence(Notification.EXTRA_TEXT)?.toString(),
            hasPublicVersion = n.publicVersion != null,
            actions = (n.actions ?: emptyArray()).map { a ->
                Action(a.title?.toString(), (a.remoteInputs ?: emptyArray()).any { it.allowFreeFormInput })
            },
        )
        return NotificationsSpec.shape(raw, p)
    }

    /** activeNotifications → shaped, through the same funnel as live forwarding. */
    fun activeShaped(): List<JsonObject> {
        val p = privacy()
        val ranking = runCatching { currentRanking }.getOrNull()
        // If reading the active notifications fails, the result is empty. Results are newest
        // first, and any notification that fails to shape is dropped.
        return (runCatching { activeNotifications }.getOrNull() ?: emptyArray())
            .filter { NotificationsSpec.forwardable(it.packageName, packageName) }
            .sortedByDescending { it.postTime }
            .mapNotNull { runCatching { shape(it, ranking, p) }.getOrNull() }
    }

    /**
     * Only forwardable notifications are found, so dismiss, reply and open cannot touch packages
     * the listener does not forward.
     */
    private fun find(key: String): StatusBarNotification? =
        runCatching { getActiveNotifications(arrayOf(key)) }.getOrNull()
            ?.firstOrNull { it.key == key && NotificationsSpec.forwardable(it.packageName, packageName) }

    fun dismiss(key: String): Boolean {
        find(key) ?: return false
        // Reports false if the cancel call throws.
        return runCatching { cancelNotification(key) }.isSuccess
    }

    enum class ActResult { OK, NO_SUCH, NO_ACTION, NOT_REPLY, GONE }

    fun reply(key: String, actionIndex: Int, text: String): ActResult {
        val sbn = find(key) ?: return ActResult.NO_SUCH
        val action = sbn.notification.actions?.getOrNull(actionIndex) ?: return ActResult.NO_ACTION
        // Only the first free-form input gets the text. Other inputs on the action are not filled.
        val input = (action.remoteInputs ?: emptyArray()).firstOrNull { it.allowFreeFormInput }
            ?: return ActResult.NOT_REPLY
        val fill = Intent()
        RemoteInput.addResultsToIntent(
            arrayOf(input), fill, Bundle().apply { putCharSequence(input.resultKey, text) },
        )
        // Marks the reply as typed free-form input rather than a chosen option.
        RemoteInput.setResultsSource(fill, RemoteInput.SOURCE_FREE_FORM_INPUT)
        return try {
            action.actionIntent.send(this, 0, fill)
            ActResult.OK
        } catch (e: PendingIntent.CanceledException) {
            ActResult.GONE
        }
    }

    fun open(key: String): ActResult {
        val sbn = find(key) ?: return ActResult.NO_SUCH
        val n = sbn.notification
        val pi = n.contentIntent ?: return ActResult.NO_ACTION
        // On API 34 and later, the send explicitly allows the pending intent to start an activity
        // from the background. Older versions send with no options.
        val opts = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ActivityOptions.makeBasic().setPendingIntentBackgroundActivityStartMode(
                ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED,
            ).toBundle()
        } else null
        return try {
            pi.send(this, 0, null, null, null, null, opts)
            // Cancelling auto-cancel notifications mirrors what happens when the user taps one.
            if (n.flags and Notification.FLAG_AUTO_CANCEL != 0) {
                runCatching { cancelNotification(key) }
            }
            ActResult.OK
        } catch (e: PendingIntent.CanceledException) {
            ActResult.GONE
        }
    }

    companion object {
        /**
         * Set on connect and cleared on disconnect or destroy, only by this class.
         */
        @Volatile var instance: DeftNotificationListener? = null
            private set
        private val CAP = Capability.NOTIFICATIONS_LISTEN

        fun component(context: Context): ComponentName =
            ComponentName(context, DeftNotificationListener::class.java)

        fun rebind(context: Context) {
            // A rebind failure is only logged, by exception class name.
            runCatching { requestRebind(component(context)) }
                .onFailure { e -> Log.w("DeftNotificationListener", "rebind failed: ${e.javaClass.simpleName}") }
        }

        /**
         * Re-syncs the SpecialUse claim with the current holder; when no listener is connected,
         * asks the system to rebind instead.
         */
        fun syncUse(context: Context) {
            // rebind returns Unit, so a missing listener ends here after asking the system to
            // reconnect.
            val listener = instance ?: return rebind(context)
            listener.scope.launch { listener.syncUse(listener.currentHolder()) }
        }
    }
}
