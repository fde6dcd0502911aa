package app.deft.ui.agent

import android.webkit.WebView
import app.deft.bridge.DeftJsBridge
import app.deft.webview.VerifyScript
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Shared state between open agent previews and the agent, keyed by slug: the live
 * web view and bridge of each preview, its blocker text, the slug the panel shows,
 * open-app requests, the single guided ask, and per-slug console sinks.
 */
object PreviewLink {

    /** One open preview page: its slug, web view and bridge. */
    class Live internal constructor(
        val slug: String,
        val web: WebView,
        val bridge: DeftJsBridge,
    ) {
        /** Whether the page has finished loading. */
        @Volatile var ready = false
            internal set
    }

    private val live = ConcurrentHashMap<String, Live>()

    fun live(slug: String): Live? = live[slug]

    internal fun attach(slug: String, web: WebView, bridge: DeftJsBridge) {
        // Replaces any entry for the slug, so the newest web view takes over.
        live[slug] = Live(slug, web, bridge)
    }

    /** Removes the entry for [slug]; with a [web] given, only if the entry belongs to that web view. */
    internal fun detach(slug: String, web: WebView?) {
        // Check and removal happen atomically, so a late detach from a replaced web view cannot
        // drop the newer entry; a null web removes whatever is there.
        live.computeIfPresent(slug) { _, l -> if (web == null || l.web === web) null else l }
    }

    internal fun pageState(slug: String, web: WebView, finished: Boolean) {
        val l = live[slug] ?: return
        // Load events from a web view that has since been replaced are ignored.
        if (l.web === web) l.ready = finished
    }

    // ── blockers ───────────────────────────────────────────────────────────────

    /** What currently stops [slug] from opening, as text for the agent. */
    private val blockers = ConcurrentHashMap<String, String>()

    fun blocker(slug: String): String? = blockers[slug]

    internal fun setBlocker(slug: String, text: String?) {
        // A null text clears the blocker.
        if (text == null) blockers.remove(slug) else blockers[slug] = text
    }

    /** The slug the panel is currently showing, or null. */
    @Volatile var panelSlug: String? = null
        private set

    internal fun panelShows(slug: String?) { panelSlug = slug }

    internal fun panelGone(slug: String?) {
        // Only clears when the slug still matches, so a late call for a previous slug leaves the
        // current one.
        if (panelSlug == slug) panelSlug = null
    }

    // ── open-app ───────────────────────────────────────────────────────────────

    /** A pending open-app request. */
    private val _open = MutableStateFlow<String?>(null)
    val openRequest: StateFlow<String?> = _open.asStateFlow()

    fun requestOpen(slug: String) { _open.value = slug }

    /**
     * Clears only if the pending request is still for this slug; a newer request for another slug
     * survives.
     */
    fun cancelOpen(slug: String) { _open.compareAndSet(slug, null) }

    // ── guided ask ─────────────────────────────────────────────────────────────

    /** One question for the user; [answer] completes with the reply. */
    class Ask internal constructor(
        val id: Long,
        val slug: String,
        internal val spec: VerifyScript.AskSpec,
    ) {
        val answer = CompletableDeferred<AskAnswer>()
        val text: String get() = spec.text
    }

    private val ids = AtomicLong(0)

    private val _ask = MutableStateFlow<Ask?>(null)
    val ask: StateFlow<Ask?> = _ask.asStateFlow()

    /** Starts a new ask, or returns null while another ask is still open. */
    internal fun startAsk(slug: String, spec: VerifyScript.AskSpec): Ask? {
        // An id is used up even when the ask is rejected, so ids can skip numbers but never
        // repeat.
        val a = Ask(ids.incrementAndGet(), slug, spec)
        // Only one ask is open at a time; a second caller gets null until endAsk clears the first.
        return if (_ask.compareAndSet(null, a)) a else null
    }

    /** Cancels the ask's pending answer and clears it if it is still the current one. */
    fun endAsk(ask: Ask) {
        // Cancelling wakes anyone awaiting the answer; a later complete then has no effect.
        ask.answer.cancel()
        // A stale ask does not clear a newer current one.
        _ask.compareAndSet(ask, null)
    }

    // ── console ────────────────────────────────────────────────────────────────

    /** Per-slug console sinks receiving (level, text). */
    private val consoles = ConcurrentHashMap<String, (String, String) -> Unit>()

    fun setConsole(slug: String, sink: ((level: String, text: String) -> Unit)?) {
        if (sink == null) consoles.remove(slug) else consoles[slug] = sink
    }

    internal fun console(slug: String, level: String, text: String) {
        // With no sink for the slug, the message is dropped.
        consoles[slug]?.invoke(level, text)
    }
}
