/*
 * Keeps web apps running in the foreground after the user leaves them, with one notification for
 * each app. Callers use the companion functions to add, change or remove sessions. These live in a
 * shared, lock-guarded map, and the changes are made on the main thread. The live service instance
 * then reconciles through refresh: it calls startForeground with the union of the held types,
 * reposts every notification, and marks newly covered sessions as running. A start must put its
 * session in the map before sending ACTION_SYNC, so the refresh run by onStartCommand can see it.
 * The start then waits on the session's ready deferred, with a time limit. Each change to the
 * running state is reported to WebViewHostRuntime and to the registered listeners.
 */
package app.deft.background

import android.app.Notification
import android.app.NotificationChannel
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import app.deft.R
import app.deft.bridge.MediaSessionSpec
import app.deft.catalog.Capability
import app.deft.data.AppRepository
import app.deft.ui.host.WebViewHostActivity
import app.deft.webview.WebViewHostRuntime
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Keeps web apps running after the user leaves them. One service holds every
 * app; each has its own notification with a Stop action, and the service's
 * foreground types are the union of the types the held apps need.
 *
 * Every exit reports its reason to the app ([REASON_USER], [REASON_REVOKED],
 * [REASON_TIMEOUT], [REASON_CLOSED]).
 */
class AppForegroundService : Service() {

    /** One held app and the state its notification shows. */
    class Session(
        val webAppId: String,
        val appName: String,
        val type: FgsType,
        var title: String,
        var text: String?,
    ) {
        /** The media transport, set only for a running media playback app. */
        var media: AppMediaSession? = null

        /**
         * Set to true only by refresh, once a startForeground covering this app's type has
         * succeeded. Stop reads it to decide whether to call fgsEnded, tell the listeners and
         * report a reason; isActive exposes it.
         */
        var running = false

        /** Completes with null once the app runs in the foreground, or with
         *  the reason it could not start. */
        val ready = CompletableDeferred<String?>()
    }

    /** The foreground service types the service currently holds. */
    private var currentTypes = 0

    /** Which held app has the primary notification right now. */
    private var primaryId: String? = null

    /** Whether startForeground has succeeded and not been undone. */
    private var inForeground = false

    /**
     * Binding is not offered; callers reach the service through the companion functions and
     * through intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Lets the companion functions call refresh. Until the OS creates the service, update and
        // stop only change the map.
        instance = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Every command ends in refresh, so ACTION_SYNC (sent by start and by a dismissed
        // notification) works only as a nudge to reconcile.
        when (intent?.action) {
            // Runs on the main thread, so stop removes the app and refreshes right away; the
            // refresh below then finds nothing new to change.
            ACTION_STOP -> intent.getStringExtra(EXTRA_WEB_APP_ID)
                ?.let { stop(this, it, REASON_USER) }

            ACTION_SYNC -> Unit

            else -> {
                // A media button from a held app's notification, naming the
                // app it belongs to.
                val action = intent?.action
                    ?.takeIf { it.startsWith(ACTION_MEDIA_PREFIX) }
                    ?.removePrefix(ACTION_MEDIA_PREFIX)
                    ?.let(MediaSessionSpec.Action::fromId)
                // For example, an action of ACTION_MEDIA_PREFIX plus an action id yields that
                // action once the prefix is stripped.
                val id = intent?.getStringExtra(EXTRA_WEB_APP_ID)
                // A null action or a missing id does nothing, as does a press for an app that is
                // no longer held or has no media transport.
                if (action != null && id != null) session(id)?.media?.press(action)
            }
        }
        refresh()
        // Not sticky: a restart after the OS kills the service would arrive
        // with a null intent and no app named.
        return START_NOT_STICKY
    }

    /**
     * A foreground type ran out. Stops the apps holding that type; if the
     * type is still held afterwards, stops every app and leaves the
     * foreground. Apps holding other types are not touched otherwise.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        // Both values are bit masks, so one app's type can match a timed-out mask that holds
        // several types.
        snapshot().forEach { entry ->
            if (entry.type.serviceType and fgsType != 0) {
                stop(this, entry.webAppId, REASON_TIMEOUT)
            }
        }
        refresh()
        // currentTypes reflects the last successful startForeground. If a refused restart left the
        // timed-out type in place, the service gives up the foreground entirely instead of keeping
        // an expired type.
        if (inForeground && currentTypes and fgsType != 0) {
            Log.w(TAG, "timed-out type still held; stopping every app")
            snapshot().forEach { stop(this, it.webAppId, REASON_TIMEOUT) }
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
            inForeground = false
            currentTypes = 0
            primaryId = null
            stopSelf()
        }
    }

    override fun onDestroy() {
        // The identity check keeps an older instance being destroyed from clearing a newer one.
        if (instance === this) instance = null
        // The OS is ending the service: every app is told it was closed.
        snapshot().forEach { stop(this, it.webAppId, REASON_CLOSED) }
        super.onDestroy()
    }

    // -- one notification per held app, any number ------------------------

    /**
     * Brings the foreground state and the notifications in line with the
     * held apps. The service's types are the union of what they hold; if
     * Android refuses a start that adds types, the apps not yet running are
     * refused and removed.
     */
    internal fun refresh() {
        // Iterates over a copy, so the lock is not held while Android is called and removals
        // during the loops cannot disturb them.
        val held = snapshot()
        val nm = NotificationManagerCompat.from(this)
        if (held.isEmpty()) {
            // Nothing left: leave the foreground and stop the service.
            if (inForeground) {
                ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
            }
            inForeground = false
            currentTypes = 0
            primaryId = null
            stopSelf()
            return
        }
        ensureChannel(this)
        // The primary notification stays with the same app while it is held.
        val primary = held.find { it.webAppId == primaryId } ?: held.first()
        val union = FgsType.union(held.map { it.type })
        // True when the start adds types the service did not hold before.
        var startedWork = false
        // startForeground is called only when entering the foreground or when the type set
        // changes; plain text changes go through notify alone.
        if (!inForeground || union != currentTypes) {
            // Example: with currentTypes 0b0011 and union 0b0110, inv() and union gives 0b0100, so
            // the start adds work. If union is 0b0001 (a type dropped), the result is 0, so a
            // refused shrink removes nobody.
            startedWork = !inForeground || currentTypes.inv() and union != 0
            try {
                ServiceCompat.startForeground(this, FGS_ID, build(primary), union)
                inForeground = true
                currentTypes = union
            } catch (error: Exception) {
                Log.w(TAG, "startForeground refused: ${error.javaClass.simpleName}")
                // Apps already running stay covered by the old types, so only those not yet
                // running are refused. Outside the foreground, every held app is refused.
                val refused = if (inForeground) held.filterNot { it.running } else held
                // When no types were added, or no app is waiting, the code falls through and keeps
                // the old foreground state.
                if (startedWork && refused.isNotEmpty()) {
                    refused.forEach {
                        removeSession(it.webAppId)
                        it.ready.complete(
                            "Android did not allow this kind of work to keep running",
                        )
                    }
                    // Each retry has at least one app fewer, so the recursion ends either in a
                    // successful start or in an empty set.
                    if (inForeground) refresh() else stopSelf()
                    return
                }
            }
        }
        primaryId = primary.webAppId
        // Reposting under FGS_ID shows changed text even when startForeground was skipped. A
        // failed post is swallowed so that the other notifications still go out.
        runCatching { nm.notify(FGS_ID, build(primary)) }
        // The primary app's content now lives under FGS_ID, so its own notification is cancelled
        // to avoid showing it twice.
        nm.cancel(notificationId(primary.webAppId))
        held.forEach {
            if (it.webAppId != primary.webAppId) {
                runCatching { nm.notify(notificationId(it.webAppId), build(it)) }
            }
        }
        // Sessions turn running only here, after the foreground state is settled, so fgsStarted
        // and the listeners fire once for each app.
        held.forEach { s ->
            if (!s.running) {
                s.running = true
                WebViewHostRuntime.fgsStarted()
                notifyListeners(s.webAppId, true)
            }
            // Completing an already completed deferred has no effect, so later refreshes leave the
            // first result in place.
            s.ready.complete(null)
        }
    }

    private fun build(s: Session): Notification {
        // Request codes are per app so each notification's intents stay apart.
        val nid = notificationId(s.webAppId)
        val open = PendingIntent.getActivity(
            this,
            nid,
            WebViewHostActivity.intent(this, s.webAppId),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val stop = PendingIntent.getService(
            this,
            nid,
            Intent(this, AppForegroundService::class.java)
                .setAction(ACTION_STOP)
                .putExtra(EXTRA_WEB_APP_ID, s.webAppId),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Dismissing a notification makes the service repost it.
        val recheck = PendingIntent.getService(
            this,
            nid,
            Intent(this, AppForegroundService::class.java).setAction(ACTION_SYNC),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val media = s.media
        val builder = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("${s.appName}: ${s.title}")
            .setContentText(s.text ?: "Keeps running after you leave the app.")
            .setContentIntent(open)
            .setDeleteIntent(recheck)
        // Plain form: just the app's title and a Stop button.
        if (media == null) {
            builder.addAction(0, "Stop", stop)
        } else {
            // One button per media action the page offers in its current state.
            val actions = MediaSessionSpec.notificationButtons(media.actions, media.state)
            actions.forEach {
                builder.addAction(mediaIcon(it), mediaLabel(it), mediaIntent(s.webAppId, it))
            }
            // Stop is always offered, whatever the page declared.
            builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, "Stop", stop)
            // The track title, when known, replaces the "app: title" heading.
            media.title?.let { builder.setContentTitle(it) }
            // Fallback chain: with no artist and no text, the session title is shown.
            builder.setContentText(media.artist ?: s.text ?: s.title)
                // The app's name stays visible under the track.
                .setSubText(s.appName)
            media.art?.let { builder.setLargeIcon(it) }
            builder
                .setStyle(
                    androidx.media.app.NotificationCompat.MediaStyle()
                        .setMediaSession(media.token)
                        // Every button is shown in the compact view.
                        .setShowActionsInCompactView(*actions.indices.toList().toIntArray()),
                )
        }
        // FOREGROUND_SERVICE_IMMEDIATE asks Android to show the notification at once rather than
        // delaying it for a short-lived service.
        return builder
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .build()
    }

    /** The intent one media button sends back to this service. */
    private fun mediaIntent(
        webAppId: String,
        action: MediaSessionSpec.Action,
    ): PendingIntent = PendingIntent.getService(
        this,
        notificationId(webAppId),
        Intent(this, AppForegroundService::class.java)
            .setAction(ACTION_MEDIA_PREFIX + action.id)
            .putExtra(EXTRA_WEB_APP_ID, webAppId),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    /**
     * SEEK_TO, STOP and any other action fall through to the close icon.
     */
    private fun mediaIcon(action: MediaSessionSpec.Action): Int = when (action) {
        MediaSessionSpec.Action.PLAY -> android.R.drawable.ic_media_play
        MediaSessionSpec.Action.PAUSE -> android.R.drawable.ic_media_pause
        MediaSessionSpec.Action.NEXT -> android.R.drawable.ic_media_next
        MediaSessionSpec.Action.PREVIOUS -> android.R.drawable.ic_media_previous
        MediaSessionSpec.Action.SEEK_FORWARD -> android.R.drawable.ic_media_ff
        MediaSessionSpec.Action.SEEK_BACKWARD -> android.R.drawable.ic_media_rew
        else -> android.R.drawable.ic_menu_close_clear_cancel
    }

    /**
     * Covers every action by name, with no fallback branch.
     */
    private fun mediaLabel(action: MediaSessionSpec.Action): String = when (action) {
        MediaSessionSpec.Action.PLAY -> "Play"
        MediaSessionSpec.Action.PAUSE -> "Pause"
        MediaSessionSpec.Action.NEXT -> "Next"
        MediaSessionSpec.Action.PREVIOUS -> "Previous"
        MediaSessionSpec.Action.SEEK_FORWARD -> "Forward"
        MediaSessionSpec.Action.SEEK_BACKWARD -> "Back"
        MediaSessionSpec.Action.SEEK_TO -> "Seek"
        MediaSessionSpec.Action.STOP -> "Stop"
    }

    /** Told when an app starts or stops running in the foreground. */
    fun interface Listener {
        /**
         * Called synchronously from refresh and stop, on the thread those run on.
         */
        fun onForegroundChanged(webAppId: String, active: Boolean)
    }

    companion object {
        /**
         * Used as the channel id by ensureChannel and build; a different value would create a
         * separate channel.
         */
        const val CHANNEL = "app_running"

        /** The id of the notification startForeground carries. */
        const val FGS_ID = 0x4647_5301
        const val ACTION_STOP = "app.deft.FGS_STOP"
        /**
         * mediaIntent appends action.id to this prefix, and onStartCommand strips it again.
         */
        const val ACTION_MEDIA_PREFIX = "app.deft.FGS_MEDIA."
        const val ACTION_SYNC = "app.deft.FGS_SYNC"
        const val EXTRA_WEB_APP_ID = "webAppId"

        /**
         * The longest time start waits for refresh to complete a session's ready deferred.
         */
        private const val START_TIMEOUT_MS = 5000L

        /** The reasons an exit reports to the app. */
        const val REASON_USER = "user"
        const val REASON_REVOKED = "revoked"
        const val REASON_TIMEOUT = "timeout"
        const val REASON_CLOSED = "closed"

        private const val TAG = "AppForegroundService"

        /**
         * Guards only the map. The fields of a Session are changed without it, on the main thread.
         */
        private val lock = Any()
        /**
         * Insertion order makes snapshot and held.first() follow the start order. Storing again
         * under an existing key replaces the Session but keeps its position.
         */
        private val sessions = LinkedHashMap<String, Session>()

        /**
         * Listeners can be added or removed while notifyListeners is iterating.
         */
        private val listeners = CopyOnWriteArrayList<Listener>()
        private val main = Handler(Looper.getMainLooper())

        /** Outlives any single service instance and caller. */
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

        /** The running service, if any. */
        @Volatile
        private var instance: AppForegroundService? = null

        /** Per app, so one app's notification never replaces another's. */
        fun notificationId(webAppId: String): Int = "fgs|$webAppId".hashCode()

        /** A copy of the held apps, in the order they were started. */
        private fun snapshot(): List<Session> = synchronized(lock) { sessions.values.toList() }

        /**
         * Returns null when the app was not held, which lets stop return early.
         */
        private fun removeSession(webAppId: String): Session? =
            synchronized(lock) { sessions.remove(webAppId) }

        fun session(webAppId: String): Session? = synchronized(lock) { sessions[webAppId] }

        /**
         * False before refresh marks the app running, and false again once stop removes it.
         */
        fun isActive(webAppId: String): Boolean = session(webAppId)?.running == true

        fun addListener(l: Listener) {
            listeners.add(l)
        }

        fun removeListener(l: Listener) {
            listeners.remove(l)
        }

        internal fun notifyListeners(webAppId: String, active: Boolean) {
            listeners.forEach { it.onForegroundChanged(webAppId, active) }
        }

        fun ensureChannel(context: Context) {
            // Creating a channel whose id already exists keeps the existing channel, so repeated
            // calls are harmless.
            NotificationManagerCompat.from(context).createNotificationChannel(
                NotificationChannelCompat.Builder(CHANNEL, NotificationManagerCompat.IMPORTANCE_LOW)
                    .setName("Apps that keep running")
                    .setDescription("Shows while an app keeps running after you leave it. Tap Stop to end it.")
                    .build(),
            )
        }

        /** Whether the user can see this service's notifications. */
        fun notificationsShown(context: Context): Boolean {
            val nm = NotificationManagerCompat.from(context)
            if (!nm.areNotificationsEnabled()) return false
            ensureChannel(context)
            // A null channel, as on Android versions without channels, counts as shown once
            // notifications are enabled.
            val channel: NotificationChannel = nm.getNotificationChannel(CHANNEL) ?: return true
            return channel.importance != NotificationManagerCompat.IMPORTANCE_NONE
        }

        /**
         * Holds [session] in the foreground. Returns null once it runs, or
         * the reason it could not start.
         */
        suspend fun start(
            context: Context,
            session: Session,
        ): String? {
            val appContext = context.applicationContext
            val refused = withContext(Dispatchers.Main) {
                // The session enters the map before the service starts, so the first
                // onStartCommand refresh includes it. Doing this on Main orders it with stop and
                // refresh.
                synchronized(lock) { sessions[session.webAppId] = session }
                try {
                    // startForegroundService can throw, for example when Android forbids starting
                    // a foreground service from the background.
                    ContextCompat.startForegroundService(
                        appContext,
                        Intent(appContext, AppForegroundService::class.java).setAction(ACTION_SYNC),
                    )
                    null
                } catch (error: Exception) {
                    removeSession(session.webAppId)
                    "Android did not allow this kind of work to keep running"
                }
            }
            if (refused != null) return refused
            // withTimeoutOrNull returns null both on timeout and on success, which resolves ready
            // with null.
            val result = withTimeoutOrNull(START_TIMEOUT_MS) { session.ready.await() }
            // The isCompleted check tells the two apart. Ready at 2 s gives null (success);
            // nothing by 5 s means the start timed out.
            if (result != null || session.ready.isCompleted) return result
            withContext(Dispatchers.Main) {
                // With a null reason the app gets no fgsStopped report; if the app is already
                // gone, stop returns at once.
                stop(appContext, session.webAppId, null)
            }
            return "Android did not start the service in time"
        }

        /** Changes a held app's notification text. False if it is not held. */
        suspend fun update(
            context: Context,
            webAppId: String,
            title: String?,
            text: String?,
        ): Boolean = withContext(Dispatchers.Main) {
            val session = session(webAppId) ?: return@withContext false
            // A null title keeps the current one.
            if (title != null) session.title = title
            session.text = text
            // With no live service, the text is kept and shown at the next refresh.
            instance?.refresh()
            true
        }

        /**
         * Takes one app out of the foreground. When [reason] is given and the
         * app was running, the app is told why.
         */
        fun stop(
            context: Context,
            webAppId: String,
            reason: String?,
        ) {
            // Called from coroutines on any thread as well as from service callbacks.
            if (Looper.myLooper() !== Looper.getMainLooper()) {
                // Sessions and notifications are only changed on the main thread.
                main.post { stop(context, webAppId, reason) }
                return
            }
            // Removing the session first turns repeated stops for the same app into no-ops, so an
            // exit is reported once.
            val session = removeSession(webAppId) ?: return
            session.media?.release()
            session.media = null
            // If this app held the primary notification, the refresh below moves FGS_ID to another
            // app or leaves the foreground.
            NotificationManagerCompat.from(context.applicationContext).cancel(notificationId(webAppId))
            // A start still waiting is answered rather than left to time out.
            if (!session.ready.isCompleted) {
                session.ready.complete("Stopped")
            }
            // Only sessions that reached running were counted by fgsStarted, so only they are
            // counted by fgsEnded.
            if (session.running) {
                WebViewHostRuntime.fgsEnded()
                notifyListeners(webAppId, false)
            }
            instance?.refresh()
            if (reason != null && session.running) {
                // For example, with REASON_USER the payload is {"reason":"user"}.
                val payload = "{\"reason\":\"$reason\"}"
                // Launched in the shared scope, so the report is not tied to the caller or to the
                // service instance.
                scope.launch { WebViewHostRuntime.fgsStopped(webAppId, payload) }
            }
        }

        /**
         * Stops a held app whose grants no longer allow its type, and drops
         * its media transport once the media session capability is gone.
         */
        suspend fun recheckGrants(
            context: Context,
            repository: AppRepository,
            webAppId: String,
        ) {
            val session = session(webAppId) ?: return
            val granted = repository.grantedCapabilities(webAppId).toSet()
            // stillAllowed decides, from the granted set, whether the app's type may continue.
            if (!FgsType.stillAllowed(session.type, granted)) {
                stop(context, webAppId, REASON_REVOKED)
            } else if (Capability.MEDIA_SESSION !in granted) {
                // Posted to the main thread because it changes Session.media and refreshes, and
                // this function may run elsewhere.
                main.post { releaseMedia(webAppId) }
            }
        }

        /** The media transport of a running media playback app, created on
         *  first use. Main thread only. */
        fun media(context: Context, webAppId: String): AppMediaSession? {
            // Throws IllegalStateException when called off the main thread.
            check(Looper.myLooper() === Looper.getMainLooper()) { "main thread only" }
            // Apps that are not running, and apps of any other type, get no transport.
            val session = session(webAppId)?.takeIf { it.running && it.type == FgsType.MEDIA_PLAYBACK }
                ?: return null
            session.media?.let { return it }
            val appContext = context.applicationContext
            val nid = notificationId(webAppId)
            val open = PendingIntent.getActivity(
                appContext,
                nid,
                WebViewHostActivity.intent(appContext, webAppId),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            // The new transport receives emitMediaAction as its callback.
            val media = AppMediaSession(appContext, webAppId, open, ::emitMediaAction)
            session.media = media
            return media
        }

        /** The published controls or the artwork changed: repost. */
        fun mediaChanged() {
            instance?.refresh()
        }

        /** Releases an app's media transport while keeping it held; its
         *  notification goes back to the plain form. */
        fun releaseMedia(webAppId: String) {
            val session = session(webAppId) ?: return
            val old = session.media ?: return
            // The field is cleared before release, so no refresh builds a notification from a
            // released transport.
            session.media = null
            old.release()
            instance?.refresh()
        }

        /** Passes a media button press on to the app. */
        internal fun emitMediaAction(webAppId: String, payload: String) {
            // Runs in the shared scope, so the caller never waits for the app to handle the press.
            scope.launch { WebViewHostRuntime.mediaAction(webAppId, payload) }
        }
    }
}
