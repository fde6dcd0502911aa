package app.deft.background

import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.WebViewAssetLoader
import app.deft.DeftApp
import app.deft.bridge.BridgeService
import app.deft.bridge.GrantedPrefixes
import app.deft.catalog.Capability
import app.deft.catalog.isGranted
import app.deft.data.AppRepository
import app.deft.data.InstalledWebApp
import app.deft.webview.LocalOriginPathHandler
import app.deft.workspace.BundledApps
import app.deft.workspace.DepStore
import app.deft.workspace.OverlayStore
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * Runs declared background triggers for installed apps.
 *
 * Every launch passes the declare → grant → budget gates; [refusal] is re-checked inside
 * [startRun] so a grant revoked while a run waits in the queue still blocks it.
 */
class BackgroundRunner(
    private val service: BridgeService,
    private val budgetMs: Long = 30_000L,
) {
    private val repository get() = service.repository
    private val queue = RunnerQueue(budgetMs = budgetMs)
    private val lock = Any()

    /** appId → the run in flight for that app. */
    private val sessions = ConcurrentHashMap<String, BackgroundSession>()

    /** Apps whose recent run budget has been loaded from the audit log. */
    private val seeded = ConcurrentHashMap.newKeySet<String>()
    private val main = Handler(Looper.getMainLooper())

    private val wakeLocks = ConcurrentHashMap<String, PowerManager.WakeLock>()

    /** Bumped per app on [cancel]; a run started from an earlier poll sees the change. */
    private val cancels = HashMap<String, Int>()

    /** How many offers per app are between [trigger] and landing as a pending or running item. */
    private val offering = HashMap<String, Int>()

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineExceptionHandler { _, e ->
        Log.e(TAG, "background work failed", e)
    })

    private val auditScope = CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineExceptionHandler { _, e ->
        Log.e(TAG, "audit failed", e)
    })

    /** appId → a view held after its run, until [IDLE_MS] passes. */
    private val parked = HashMap<String, WebView>()

    /** appId → the pending expiry of its parked view. */
    private val parkExpiry = HashMap<String, Runnable>()

    @Volatile
    private var closed = false

    /** Accept a trigger. Returns immediately; the policy gate runs off this thread. */
    fun trigger(webAppId: String, name: String, payloadJson: String) {
        // Wake before the policy gate decides whether the trigger may run.
        holdAwake(webAppId)
        // Counted before the coroutine starts, so releaseIfIdle never sees this app as idle while
        // its offer is still being decided, and the wake lock from holdAwake stays held.
        synchronized(lock) { offering[webAppId] = (offering[webAppId] ?: 0) + 1 }
        scope.launch {
            try {
                offer(webAppId, name, payloadJson)
            } finally {
                synchronized(lock) {
                    // A missing entry defaults to 1, so the count drops to zero and is removed; it
                    // never goes negative.
                    val left = (offering[webAppId] ?: 1) - 1
                    if (left > 0) offering[webAppId] = left else offering.remove(webAppId)
                }
                releaseIfIdle(webAppId)
            }
        }
    }

    /** The app reported completion; end its run as `ok`. */
    fun done(webAppId: String) {
        main.post { sessions[webAppId]?.end(OUTCOME_OK) }
    }

    /** Stop waiting work and kill whatever is in flight for [webAppId] as `cancelled`. */
    fun cancel(webAppId: String) {
        synchronized(lock) {
            queue.clear(webAppId)
            cancels[webAppId] = (cancels[webAppId] ?: 0) + 1
        }
        main.post {
            discardParked(webAppId)
            sessions[webAppId]?.end(OUTCOME_CANCELLED)
        }
    }

    /** End runs as `cancelled` and release what is held. Idempotent; safe if nothing ran. */
    fun shutdown() {
        // Set first so pump loops, holdAwake and park stop taking new work.
        closed = true
        val doInMain = Runnable {
            sessions.values.toList().forEach { it.end(OUTCOME_CANCELLED) }
            parked.keys.toList().forEach { discardParked(it) }
            for (wl in wakeLocks.keys.toList()) wakeLocks.remove(wl)?.let(::releaseLock)
        }
        // Sessions and parked views are ended on the main thread, inline when already there.
        if (Looper.myLooper() == Looper.getMainLooper()) doInMain.run() else main.post(doInMain)
        // auditScope is left running, so audits launched after this still record.
        scope.cancel()
    }

    private suspend fun offer(appId: String, trigger: String, detail: String) {
        // An app that is no longer installed is dropped without an audit entry.
        val app = repository.getApp(appId) ?: return
        refusal(app, trigger)?.let {
            audit(appId, trigger, it)
            return
        }

        val urgentMs = BackgroundTriggers.urgentMs(trigger)
        val now = System.currentTimeMillis()
        val item = BackgroundTrigger(trigger, detail, at = now, expiresAt = urgentMs?.let { it + now })
        // An urgent trigger may be taken by a live instance instead of queueing a run.
        if (item.urgent) {
            // Delivery to a live instance happens on the main thread.
            val joined = withContext(Dispatchers.Main) {
                service.deliverBackgroundTrigger(appId, item)
            }
            if (joined) {
                audit(appId, trigger, OUTCOME_JOINED)
                return
            }
        }

        // Runs only once per app for this runner. It loads the past hour of recorded runs so the
        // queue's caps count runs from before this runner existed.
        if (seeded.add(appId)) {
            val recent = repository.backgroundRunTimes(appId, since = now - RunnerQueue.HOUR_MS)
            synchronized(lock) { queue.seed(appId, recent, now = now) }
        }
        when (synchronized(lock) { queue.offer(appId, item) }) {
            RunnerQueue.Offer.ACCEPTED -> pump(appId)
            RunnerQueue.Offer.QUEUE_FULL -> audit(appId, trigger, OUTCOME_QUEUE_FULL)
            // Merged into an item already waiting; nothing to run or audit.
            RunnerQueue.Offer.COALESCED -> {}
        }
    }

    /** Why [trigger] may not run for [app] now, or null when it may. */
    private suspend fun refusal(app: InstalledWebApp, trigger: String): String? {
        // Declaration is checked before the grant, so an undeclared app reports not_declared even
        // when ungranted.
        if (Capability.BACKGROUND !in app.requiredCapabilities) return OUTCOME_NOT_DECLARED
        if (!repository.grantLevel(app.id, Capability.BACKGROUND).isGranted()) return "not_granted"
        val spec = repository.backgroundFor(app) ?: return OUTCOME_NOT_DECLARED
        // `manual` is exempt from the declared triggers.
        if (trigger != "manual" && !BackgroundPolicy.declares(spec.triggers, trigger)) return OUTCOME_NOT_DECLARED
        return null
    }

    /** Drain the app's waiting work in order, one run at a time. */
    private suspend fun pump(appId: String) {
        while (!closed) {
            // The generation is read under the same lock as the poll, so a cancel after this point
            // changes the count and startRun refuses the run.
            val (step, generation) = synchronized(lock) {
                queue.poll(appId, System.currentTimeMillis()) to (cancels[appId] ?: 0)
            }
            step.dropped.forEach { audit(appId, it.name, OUTCOME_RATE_LIMITED) }
            step.expired.forEach { audit(appId, it.name, OUTCOME_EXPIRED) }
            val start = step.start
            if (start == null) {
                releaseIfIdle(appId)
                return
            }
            // A throwing start is audited as an error, and the loop goes on to the next waiting
            // item.
            val refusal = runCatching { startRun(appId, start, generation) }
                .getOrElse {
                    Log.e(TAG, "run did not start for $appId", it)
                    OUTCOME_ERROR
                }
            // Return without releasing the wake lock or calling finished; onEnded does both for a
            // launched run.
            if (refusal == null) return // running; the next pump happens from onEnded
            // Closes the slot that poll handed to this item, as onEnded does for a run that
            // launched.
            synchronized(lock) { queue.finished(appId) }
            audit(appId, start.name, refusal)
        }
    }

    /** @return a refusal outcome, or null when the run launched and [onEnded] will follow. */
    private suspend fun startRun(appId: String, trigger: BackgroundTrigger, generation: Int): String? {
        val app = repository.getApp(appId) ?: return OUTCOME_NOT_DECLARED
        // The grant can have been revoked while this sat in the queue.
        refusal(app, trigger.name)?.let { return it }
        // An app with no workspace project and no bundled copy has nothing to serve.
        val dir = servingDir(app) ?: return OUTCOME_NOT_DECLARED
        val context = DeftApp.instance
        val policy = repository.cspPolicyFor(app)
        val prefixes = grantedPrefixesOf(app)
        val assets: WebViewAssetLoader = LocalOriginPathHandler.loader(
            dir,
            LocalOriginPathHandler.hostOfOrigin(app.origin),
            policy,
            OverlayStore.dir(context, app.id),
            DepStore.root(context),
        )
        return withContext(Dispatchers.Main) {
            // Re-check after the hop to main: a cancel() that landed after the poll but
            // before the main queue ran the launch must not get its run started.
            if (synchronized(lock) { cancels[appId] ?: 0 } != generation) {
                return@withContext OUTCOME_CANCELLED
            }
            val session = BackgroundSession(
                context = context,
                app = app,
                assets = assets,
                policy = policy,
                grantedPrefixes = prefixes,
                service = service,
                budgetMs = budgetMs,
                debugSlug = app.workspaceSlug,
                reuse = takeParked(appId),
                park = { park(appId, it) },
                onEnd = { s, outcome -> onEnded(appId, trigger, s, outcome) },
            )
            sessions[appId] = session
            // Renews the wake lock timeout so it covers the full budget of this run.
            holdAwake(appId)
            // A start that does not take (no usable WebView) is handled like one that threw.
            runCatching { check(session.start(trigger)) { "WebView unavailable" } }
                .onFailure {
                    Log.e(TAG, "session did not start for $appId", it)
                    session.abort()
                    // The two-argument remove drops the entry only if it still maps to this
                    // session, so a newer session for the app is kept.
                    sessions.remove(appId, session)
                    return@withContext OUTCOME_ERROR
                }
            null
        }
    }

    // ── Called inside the runner ────────────────────────────────────────────────────────

    /** The run finished or ran out; drain the rest of the queue in order. */
    internal fun onEnded(appId: String, trigger: BackgroundTrigger, session: BackgroundSession, outcome: String) {
        // Removes only this session; a newer run already stored under appId stays.
        sessions.remove(appId, session)
        // A startedAt of 0 means the session never started, so the elapsed time is recorded as 0.
        val ms = if (session.startedAt > 0) SystemClock.elapsedRealtime() - session.startedAt else 0L
        synchronized(lock) { queue.finished(appId) }
        // Release what the service holds for the app unless the app is live.
        if (!service.isLive(appId)) {
            // Network and Bluetooth are kept while a live instance of the app may still be using
            // them.
            service.releaseNetwork(appId)
            service.releaseBluetooth(appId)
        }
        audit(appId, trigger.name, outcome, elapsedMs = ms)
        // Give other waiting apps a turn, then keep draining this app.
        scope.launch {
            // Other apps are pumped first, so one busy app cannot starve the rest.
            for (other in synchronized(lock) { queue.waitingApps() }) if (other != appId) pump(other)
            pump(appId)
        }
    }

    /** Hold the process up for [appId]'s run, for at most the budget plus a margin. */
    internal fun holdAwake(appId: String) {
        if (closed) return
        // The return inside getOrPut leaves holdAwake, so nothing is stored when there is no
        // PowerManager.
        val wl = wakeLocks.getOrPut(appId) {
            val pm = DeftApp.instance.getSystemService(PowerManager::class.java) ?: return
            // Not reference counted: repeated acquires from trigger and startRun do not stack, and
            // one release frees the lock.
            pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, wakeTag(appId)).apply { setReferenceCounted(false) }
        }
        // Each acquire restarts the timeout; with the defaults that is 30_000 + 5_000 = 35_000 ms,
        // after which the lock lapses even if it is never released.
        runCatching { wl.acquire(budgetMs + WAKE_MARGIN_MS) }
            .onFailure { Log.w(TAG, "wake lock not held", it) }
    }

    /** Release the lock once no offer, queue slot or session still holds this app. */
    private fun releaseIfIdle(appId: String) {
        val idle = synchronized(lock) { appId !in offering && !queue.isRunning(appId) && queue.queued(appId) == 0 }
        // sessions is a concurrent map, so it is checked outside the lock.
        if (idle && !sessions.containsKey(appId)) wakeLocks.remove(appId)?.let(::releaseLock)
    }

    private fun releaseLock(wl: PowerManager.WakeLock) {
        // A lock whose timeout has passed is no longer held, so it is only released while still
        // held.
        runCatching { if (wl.isHeld) wl.release() }
    }

    // ── Parked views ────────────────────────────────────────────────────────────────────

    /**
     * Hold [view] off-screen for at most [IDLE_MS]. False means the caller keeps owning
     * and destroying [view].
     */
    internal fun park(appId: String, view: WebView): Boolean {
        if (closed) return false
        // Any view already parked for this app is destroyed and its expiry cancelled first.
        discardParked(appId)
        // Returning true keeps the app process alive after the renderer dies; the dead view is
        // destroyed at once.
        view.webViewClient = object : WebViewClient() {
            override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                discardParked(appId)
                return true
            }
        }
        parked[appId] = view
        val expiry = Runnable { discardParked(appId) }
        parkExpiry[appId] = expiry
        // parked and parkExpiry are plain HashMaps, and this expiry runs on the main thread, so
        // they must only be touched from there.
        main.postDelayed(expiry, IDLE_MS)
        return true
    }

    /** Hand back [appId]'s parked view for the next run, cancelling its expiry; null when none. */
    private fun takeParked(appId: String): WebView? {
        parkExpiry.remove(appId)?.let(main::removeCallbacks)
        return parked.remove(appId)
    }

    /** Destroy a parked view. Idempotent; safe if already gone. */
    internal fun discardParked(appId: String) {
        parkExpiry.remove(appId)?.let(main::removeCallbacks)
        val view = parked.remove(appId) ?: return
        // Detaches the crash handler before destroy so it cannot call back into discardParked.
        view.webViewClient = WebViewClient()
        runCatching { view.destroy() }
    }

    companion object {
        private const val TAG = "BackgroundRunner"

        const val OUTCOME_OK = "ok"
        const val OUTCOME_TIMEOUT = "timeout"
        const val OUTCOME_CANCELLED = "cancelled"
        const val OUTCOME_ERROR = "error"

        /** The app does not declare background work or this trigger. */
        const val OUTCOME_NOT_DECLARED = "not_declared"

        /** Blocked before a run started. */
        const val OUTCOME_SERVICE_BLOCKED = "service_blocked"

        /** Left the queue because running it would have broken a cap. */
        const val OUTCOME_RATE_LIMITED = "rate_limited"

        /** The offer queue was full. */
        const val OUTCOME_QUEUE_FULL = "queue_full"

        /** Waited past its deadline. */
        const val OUTCOME_EXPIRED = "expired"

        /** An urgent trigger was delivered without a new run. */
        const val OUTCOME_JOINED = "joined"

        /** Outcomes that count as a run. */
        val RAN_OUTCOMES = listOf(OUTCOME_OK, OUTCOME_TIMEOUT, OUTCOME_CANCELLED, OUTCOME_ERROR)

        /** Stable per-app wake lock tag. */
        fun wakeTag(webAppId: String): String = "deft:bg:${Integer.toHexString(webAppId.hashCode())}"

        /** How long a parked view survives (ms). */
        const val IDLE_MS = 8_000L

        /** Extra wake lock time on top of the run budget (ms). */
        const val WAKE_MARGIN_MS = 5_000L

        const val AUDIT_METHOD = "background.run"

        /** Where the app's bytes live: its workspace project, else its bundled copy. */
        fun servingDir(app: InstalledWebApp): File? {
            val context = DeftApp.instance
            // A project directory takes precedence. If the slug is set but has no directory, the
            // bundled copy is used.
            app.workspaceSlug?.let { context.myApps.projectDir(it)?.let { d -> return d } }
            return BundledApps.idFromWebAppId(app.id)?.let { BundledApps.dir(context, it) }
        }

        /** What the runner's WebView may reach. */
        suspend fun grantedPrefixesOf(repository: AppRepository, app: InstalledWebApp): Set<String> =
            GrantedPrefixes.forApp(repository, app)

        /** Audit metadata: the trigger name and, for a run, how long it took. */
        private fun auditMetadata(trigger: String, elapsedMs: Long?): String = buildJsonObject {
            // Trigger names longer than 40 characters are cut to 40 in the audit metadata.
            put("trigger", JsonPrimitive(trigger.take(40)))
            elapsedMs?.let { put("ms", JsonPrimitive(it)) }
        }.toString()

        // Audit scope for [auditBlocked], which has no runner instance.
        private val blockedScope = CoroutineScope(
            SupervisorJob() + Dispatchers.IO +
                CoroutineExceptionHandler { _, e -> Log.e(TAG, "audit failed", e) },
        )

        /** Record a trigger that was refused before any run started. */
        fun auditBlocked(webAppId: String, trigger: String) {
            val metadata = auditMetadata(trigger, null)
            blockedScope.launch {
                DeftApp.instance.repository.log(
                    webAppId,
                    "background",
                    Capability.BACKGROUND.id,
                    AUDIT_METHOD,
                    OUTCOME_SERVICE_BLOCKED,
                    metadata,
                )
            }
        }
    }

    private suspend fun grantedPrefixesOf(app: InstalledWebApp): Set<String> =
        grantedPrefixesOf(repository, app)

    // Record an outcome in the audit log.
    private fun audit(appId: String, trigger: String, outcome: String, elapsedMs: Long? = null) {
        val metadata = auditMetadata(trigger, elapsedMs)
        auditScope.launch {
            repository.log(appId, "background", Capability.BACKGROUND.id, AUDIT_METHOD, outcome, metadata)
        }
    }
}
