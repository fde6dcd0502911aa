/*
 * Keeps per-tab agent runtime state (harness, running job, generation, transcript, pending tools,
 * error, proposal) on top of the tab list and selection owned by AgentWorkspace, and republishes a
 * combined view as a StateFlow after each change. The public actions open, bind, select or close
 * tabs, then sync the preview column and call publish. Turns go through run, which resets the
 * tab's runtime and launches runTurn on the IO dispatcher. The internal setters and step wrappers
 * below are what those turn steps call back into. The runtime map is only changed inside
 * synchronized(lock), and publish is called after the lock is released.
 */
package app.deft.agent

import android.content.Context
import app.deft.DeftApp
import app.deft.R
import app.deft.workspace.AgentWorkspace
import app.deft.workspace.MyAppsStore
import app.deft.workspace.OpenTab
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.jvm.internal.Ref

object AgentSession {

    /**
     * Transcript ceiling used by cap: a tab keeps only its newest 80 lines.
     */
    private const val KEEP_LINES = 80

    /**
     * Written only by setPanelVisible; showTab reads it to decide whether selecting a tab also
     * clears that tab's notification.
     */
    @Volatile
    var panelOpen: Boolean = false
        private set

    /**
     * SupervisorJob keeps one failed turn from cancelling the others; run moves each turn onto
     * Dispatchers.IO, while handoff's select and send start on Main.immediate.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val lock = Any()
    /**
     * Keyed by tab id. Entries are created lazily by ensureLocked and removed only by close.
     */
    private val runtimes = LinkedHashMap<String, TabRuntime>()

    /**
     * Seeded with a single home view that has no runtime, so collectors see a home tab before the
     * first publish.
     */
    private val _tabs = MutableStateFlow(listOf(viewOf(OpenTab("home", "home"), null)))
    val tabs: StateFlow<List<AgentTabView>> = _tabs.asStateFlow()
    val selectedId: StateFlow<String>
        get() = workspace.selected

    internal val workspace: AgentWorkspace
        get() = DeftApp.instance.agentWorkspace

    /**
     * Opening the panel clears the notification of whichever tab is already selected.
     */
    fun setPanelVisible(open: Boolean) {
        panelOpen = open
        if (open) dismissNotify(workspace.selected.value)
    }

    internal fun showTab(id: String) {
        workspace.select(id)
        if (panelOpen) dismissNotify(id)
    }

    fun select(id: String) {
        // Accepts a tab id or a workspace slug. A tab id is tried first, then a slug lookup whose
        // exceptions are swallowed, and an unmatched value does nothing.
        val tab = workspace.tab(id) ?: runCatching { workspace.tabForWorkspace(id) }.getOrNull() ?: return
        showTab(tab.id)
        syncPreviewSlug()
        publish()
    }

    fun openEmpty() {
        val id = workspace.openEmpty()
        showTab(id)
        syncPreviewSlug()
        publish()
    }

    /**
     * Attaches an app to a tab. If the app already has a tab, that tab is shown instead of binding
     * a second one.
     */
    fun bind(tabId: String, slug: String) {
        val clean = MyAppsStore.requireSlug(slug)
        require(myApps.hasProject(clean)) { "unknown app $clean" }
        val existing = workspace.tabForWorkspace(clean)
        if (existing != null) {
            workspace.touchRecent(clean)
            showTab(existing.id)
            // The app already has a tab; drop the empty one that asked for it.
            if (existing.id != tabId && workspace.tab(tabId)?.empty == true) {
                // close already syncs the preview and publishes, so returning here skips a second
                // round.
                close(tabId)
                return
            }
            syncPreviewSlug()
            publish()
            return
        }
        // No tab holds this app yet, so the requesting tab becomes its tab and gets a runtime.
        workspace.bind(tabId, clean)
        showTab(tabId)
        synchronized(lock) { ensureLocked(tabId) }
        syncPreviewSlug()
        publish()
    }

    /**
     * Opens or reuses the app's tab and gives it a runtime, but changes the selection and preview
     * only when select is true.
     */
    fun open(slug: String, select: Boolean = false) {
        val clean = MyAppsStore.requireSlug(slug)
        require(myApps.hasProject(clean)) { "unknown app $clean" }
        val id = workspace.openWorkspace(clean)
        synchronized(lock) { ensureLocked(id) }
        if (select) {
            showTab(id)
            syncPreviewSlug()
        }
        publish()
    }

    fun close(tabId: String) {
        // The home tab can never be closed.
        if (AgentWorkspace.isHomeSlug(tabId)) return
        // The runtime is detached under the lock, while its job and harness are shut down outside
        // it. runCatching lets the preview sync and publish run even if workspace.close throws.
        val runtime = synchronized(lock) { runtimes.remove(tabId) }
        runtime?.job?.cancel()
        runtime?.harness?.close()
        runCatching { workspace.close(tabId) }
        syncPreviewSlug()
        publish()
    }

    fun closeWorkspace(slug: String) {
        val tab = workspace.tabForWorkspace(slug) ?: return
        workspace.forgetRecent(slug)
        close(tab.id)
    }

    /**
     * Stores a suggested prompt on the app's tab, built by AgentTabRules.proposalFor from the
     * prompt and any earlier proposal. Nothing is selected or sent.
     */
    fun propose(slug: String, prompt: String) {
        val clean = MyAppsStore.requireSlug(slug)
        require(myApps.hasProject(clean)) { "unknown app $clean" }
        val id = workspace.openWorkspace(clean)
        synchronized(lock) {
            val rt = ensureLocked(id)
            rt.proposal = AgentTabRules.proposalFor(clean, rt.proposal, prompt)
        }
        publish()
    }

    /**
     * The handoff text is built under the lock from the tab's busy and pending state; the select
     * and send are then posted to the main-thread scope.
     */
    fun handoff(slug: String, prompt: String) {
        val clean = MyAppsStore.requireSlug(slug)
        require(myApps.hasProject(clean)) { "unknown app $clean" }
        val id = workspace.openWorkspace(clean)
        val text = synchronized(lock) {
            val rt = ensureLocked(id)
            AgentTabRules.handoffFor(clean, rt.busy, rt.pending.isNotEmpty(), prompt)
        }
        scope.launch {
            select(id)
            send(DeftApp.instance, text, id)
        }
    }

    fun dismissProposal(tabId: String) {
        synchronized(lock) { runtimes[tabId]?.proposal = null }
        publish()
    }

    fun sendProposal(context: Context, tabId: String) {
        val text = synchronized(lock) {
            // These returns leave sendProposal itself: no runtime, a busy turn, pending tools or a
            // blank proposal all mean nothing is sent.
            val rt = runtimes[tabId] ?: return
            if (rt.busy || rt.pending.isNotEmpty()) return
            val body = rt.proposal?.trim().orEmpty()
            if (body.isEmpty()) return
            // The proposal is cleared under the lock before sending, so a second call finds it
            // empty and returns.
            rt.proposal = null
            body
        }
        if (workspace.selected.value != tabId) select(tabId)
        send(context, text, tabId)
    }

    /**
     * The default tabId is read from the selection when the call is made. A tab without a
     * workspaceId cannot send.
     */
    fun send(context: Context, text: String, tabId: String = workspace.selected.value, attachments: List<AgentAttachment> = emptyList()) {
        val tab = workspace.tab(tabId) ?: return
        tab.workspaceId ?: return
        synchronized(lock) { ensureLocked(tabId).proposal = null }
        // The user line is appended before the turn starts, so the transcript shows it even if the
        // turn fails.
        append(tabId, AgentLine(newId(), "user", text, attachments))
        // Images travel as data URLs, PDFs as name plus data URL, and text attachments only as a
        // count; their content goes into gate through AgentAttachments.modelText.
        val dataUrls = attachments.filterIsInstance<AgentAttachment.Image>().map { it.dataUrl }
        val pdfs = attachments.filterIsInstance<AgentAttachment.Pdf>()
            .map { FilePart(it.name, it.dataUrl) }
        val textAtts = attachments.count { it is AgentAttachment.Text }
        val gate = AgentAttachments.modelText(text, attachments)
        run(context, tabId) { harness, onText, onTool, onReasoning ->
            sendTurn(gate, text, dataUrls, pdfs, textAtts, harness, onText, onTool, onReasoning)
        }
    }

    fun apply(context: Context) {
        val tab = selectedRuntime()
        // The batch is read before run, because run resets the runtime's pending list to empty
        // before the block executes.
        val batch = tab.pending
        if (batch.isEmpty()) return
        run(context, tab.id) { harness, onText, onTool, onReasoning ->
            applyBatch(harness, batch, onText, onTool, onReasoning)
        }
    }

    fun reject(context: Context) {
        val tab = selectedRuntime()
        val batch = tab.pending
        if (batch.isEmpty()) return
        run(context, tab.id) { harness, onText, onTool, onReasoning ->
            rejectBatch(harness, batch, onText, onTool, onReasoning)
        }
    }

    fun answer(context: Context, answers: List<String>) {
        val tab = selectedRuntime()
        val batch = tab.pending
        if (batch.isEmpty()) return
        run(context, tab.id) { harness, onText, onTool, onReasoning ->
            answerBatch(harness, batch, answers, onText, onTool, onReasoning)
        }
    }

    /**
     * Only cancels the selected tab's job; busy and the transcript are left as the turn's own
     * steps set them.
     */
    fun stop() {
        selectedRuntime().job?.cancel()
    }

    fun listText(): String = snapshot()
        .filter { !it.empty }
        .joinToString("\n") { tab ->
            buildString {
                append(tab.workspaceId ?: tab.id)
                append('\t').append(tab.title)
                append('\t').append(tab.state)
                if (tab.pending) append("\tpending")
                if (tab.hasProposal) append("\tproposal")
                tab.snippet?.let { append('\t').append(it) }
            }
        }

    fun readText(slug: String): String {
        // Only open tabs can be read; a slug with no tab throws.
        val id = workspace.tabForWorkspace(slug)?.id ?: throw IllegalArgumentException("tab $slug is not open")
        val lines = synchronized(lock) { runtimes[id]?.lines.orEmpty() }
        return AgentTabRules.transcript(lines)
    }

    fun statusSystemLine(): String {
        // Lists every non-empty tab except home; with none it returns the fixed home-only
        // guidance.
        val others = snapshot().filter { !it.empty && it.workspaceId != "home" }
        if (others.isEmpty()) {
            return "Open sessions: Home only. To build a new my-app, call apps.create with a prompt; that tab then takes over. sessions.open with a prompt hands off to an existing my-app. sessions.propose leaves a suggestion instead."
        }
        return buildString {
            append("Open sessions:\n")
            others.forEach { tab ->
                append("- ").append(tab.workspaceId).append(" (").append(tab.title).append("): ").append(tab.state)
                tab.snippet?.let { append(" — ").append(it) }
                append('\n')
            }
            append("You may sessions.list, sessions.read, sessions.open, and sessions.propose. sessions.open with a prompt hands off to an idle tab and ends your turn. Proposals wait for the user to Send.")
        }
    }

    /**
     * Creates the selected tab's runtime if it has none, so the callers always get an object back.
     */
    private fun selectedRuntime(): TabRuntime {
        val id = workspace.selected.value
        return synchronized(lock) { ensureLocked(id) }
    }

    /**
     * Caller must hold lock.
     */
    private fun ensureLocked(id: String): TabRuntime = runtimes.getOrPut(id) { TabRuntime(id) }

    private fun run(
        context: Context,
        tabId: String,
        block: suspend (AgentHarness, suspend (String) -> Unit, suspend (String) -> Unit, suspend (String) -> Unit) -> TurnResult,
    ) {
        val app = context.applicationContext
        val tab = workspace.tab(tabId) ?: return
        // Empty tabs without a workspace never start a turn.
        val workspaceId = tab.workspaceId ?: return
        val runtime: TabRuntime
        val gen: Int
        val harness: AgentHarness
        synchronized(lock) {
            runtime = ensureLocked(tabId)
            // Any earlier turn on this tab is cancelled, and the generation bump (read back
            // through generationOf) marks it as superseded.
            runtime.job?.cancel()
            runtime.generation += 1
            gen = runtime.generation
            runtime.busy = true
            runtime.error = null
            runtime.pending = emptyList()
            // One harness per tab, made with the application context and reused by later turns
            // until close.
            harness = runtime.harness ?: AgentHarness(app, workspaceId).also { runtime.harness = it }
        }
        publish()
        // The turn itself (stream, finish, errors, notification) runs in runTurn.
        runtime.job = scope.launch(Dispatchers.IO) {
            runTurn(
                block,
                Ref.ObjectRef<AgentHarness>().also { it.element = harness },
                Ref.ObjectRef<TabRuntime>().also { it.element = runtime },
                Ref.IntRef().also { it.element = gen },
                Ref.ObjectRef(),
                Ref.ObjectRef(),
                app,
            )
        }
    }

    /**
     * Picks the notification body in order: error text, the pending notice, the last non-blank
     * assistant line, result.text, then the plain done string. The reply is flattened to one line
     * and cut to 80 characters.
     */
    internal fun doneMessage(tabId: String, result: TurnResult): Pair<String, String> {
        val app = DeftApp.instance
        val title = notifyTitle(tabId)
        result.error?.let { err -> return title to err.display() }
        if (result.pending.isNotEmpty()) return title to app.getString(R.string.agent_notify_pending)
        val reply = linesOf(tabId).lastOrNull { it.role == "assistant" && it.text.isNotBlank() }?.text
            ?: result.text
            ?: ""
        val peek = reply.trim().replace("\n", " ").take(80)
        return title to if (peek.isBlank()) app.getString(R.string.agent_notify_done) else peek
    }

    /** App name alone on Home; "App · session" on a my-app workspace. */
    internal fun notifyTitle(tabId: String): String {
        val app = DeftApp.instance.getString(R.string.agent_notify_title)
        val tab = workspace.tab(tabId) ?: return app
        val slug = tab.workspaceId ?: tab.id
        if (AgentWorkspace.isHomeSlug(slug)) return app
        return "$app · ${titleOf(tab)}"
    }

    private fun dismissNotify(tabId: String) {
        AgentNotify.cancelTab(DeftApp.instance, tabId)
    }

    /**
     * Lines for a tab without a runtime are dropped; others are capped to KEEP_LINES.
     */
    internal fun append(tabId: String, line: AgentLine) {
        synchronized(lock) { runtimes[tabId]?.let { it.lines = cap(it.lines + line) } }
        publish()
    }

    internal fun replaceLine(tabId: String, id: String, text: String) {
        synchronized(lock) {
            val current = linesOf(tabId)
            // Streaming updates usually hit the newest line, so that case swaps only the last
            // element instead of mapping the whole list.
            val next = if (current.lastOrNull()?.id == id) {
                cap(current.dropLast(1) + current.last().copy(text = text))
            } else {
                cap(current.map { if (it.id == id) it.copy(text = text) else it })
            }
            runtimes[tabId]?.lines = next
        }
        publish()
    }

    internal fun linesOf(tabId: String): List<AgentLine> = synchronized(lock) { runtimes[tabId]?.lines.orEmpty() }

    /**
     * -1 means the tab has no runtime.
     */
    internal fun generationOf(tabId: String): Int = synchronized(lock) { runtimes[tabId]?.generation ?: -1 }

    /**
     * Unlike append and replaceLine, this stores the list as given, without cap.
     */
    internal fun setLines(tabId: String, lines: List<AgentLine>) {
        synchronized(lock) { runtimes[tabId]?.lines = lines }
        publish()
    }

    internal fun setBusy(tabId: String, value: Boolean) {
        synchronized(lock) { runtimes[tabId]?.busy = value }
        publish()
    }

    internal fun setError(tabId: String, value: AgentError?) {
        synchronized(lock) { runtimes[tabId]?.error = value }
        publish()
    }

    internal fun setPending(tabId: String, value: List<PendingTool>) {
        synchronized(lock) { runtimes[tabId]?.pending = value }
        publish()
    }

    /** Open the selected my-app in the preview column, or close the preview when none. */
    fun syncPreviewSlug() {
        val slug = workspace.selectedTab()?.workspaceId
        if (slug != null && !AgentWorkspace.isHomeSlug(slug) && myApps.hasProject(slug)) {
            myApps.open(slug)
        } else {
            myApps.close()
        }
    }

    private val myApps: MyAppsStore
        get() = DeftApp.instance.myApps

    private fun snapshot(): List<AgentTabView> {
        // When the workspace reports no tabs, a synthetic home tab is shown in their place.
        val open = workspace.tabs.value.ifEmpty { listOf(OpenTab("home", "home")) }
        return synchronized(lock) {
            open.map { tab -> viewOf(tab, runtimes[tab.id]) }
        }
    }

    private fun publish() {
        _tabs.value = snapshot()
    }

    /**
     * Derives the view flags from the runtime. A missing runtime reads as idle, with no lines, no
     * pending tools and no proposal, and a proposal that is only whitespace does not count.
     */
    private fun viewOf(tab: OpenTab, rt: TabRuntime?): AgentTabView {
        val lines = rt?.lines.orEmpty()
        val busy = rt?.busy == true
        val batch = rt?.pending.orEmpty()
        val proposedPrompt = rt?.proposal
        val hasPending = batch.isNotEmpty()
        val hasProposal = !proposedPrompt.isNullOrBlank()
        return AgentTabView(
            id = tab.id,
            workspaceId = tab.workspaceId,
            title = titleOf(tab),
            empty = tab.empty,
            busy = busy,
            pending = hasPending,
            hasProposal = hasProposal,
            proposal = proposedPrompt,
            snippet = AgentTabRules.snippet(lines),
            state = AgentTabRules.tabState(busy, hasPending, hasProposal),
            lines = lines,
            error = rt?.error,
            pendingTools = batch,
        )
    }

    private fun titleOf(tab: OpenTab): String {
        // "Untitled" for a tab with no app, "Home" for home, otherwise the manifest name, falling
        // back to the slug when the manifest cannot be read.
        val slug = tab.workspaceId ?: return "Untitled"
        if (AgentWorkspace.isHomeSlug(slug)) return "Home"
        return runCatching { myApps.readManifest(slug).name }.getOrNull() ?: slug
    }

    internal fun cap(lines: List<AgentLine>): List<AgentLine> =
        if (lines.size <= KEEP_LINES) lines else lines.takeLast(KEEP_LINES)

    /**
     * Line ids come from System.nanoTime, so two lines made in the same nanosecond tick share an
     * id.
     */
    internal fun newId(): String = System.nanoTime().toString()

    // ── turn steps, as runTurn calls them ──

    internal suspend fun prepareTurn(reasoningId: Ref.ObjectRef<String?>, tab: Ref.ObjectRef<TabRuntime>) =
        startReasoning(reasoningId, tab)

    internal fun onTextHandler(tab: Ref.ObjectRef<TabRuntime>, streamId: Ref.ObjectRef<String?>): suspend (String) -> Unit =
        { collectText(tab, streamId, it) }

    internal fun onToolHandler(tab: Ref.ObjectRef<TabRuntime>): suspend (String) -> Unit = { collectTool(tab, it) }

    internal fun onReasoningHandler(tab: Ref.ObjectRef<TabRuntime>, reasoningId: Ref.ObjectRef<String?>): suspend (String) -> Unit =
        { collectReasoning(tab, reasoningId, it) }

    internal suspend fun finishTurn(tab: Ref.ObjectRef<TabRuntime>, result: TurnResult, streamId: Ref.ObjectRef<String?>) =
        app.deft.agent.finishTurn(tab, result, streamId)

    internal suspend fun closeStream(streamId: Ref.ObjectRef<String?>, tab: Ref.ObjectRef<TabRuntime>) =
        dropEmptyStream(streamId, tab)

    internal suspend fun reportError(tab: Ref.ObjectRef<TabRuntime>, err: AgentError) = failStream(tab, err)

    @Suppress("UNCHECKED_CAST")
    internal suspend fun postNotification(tab: Ref.ObjectRef<TabRuntime>, notify: Ref.ObjectRef<Any?>, app: Context) =
        finishTabRun(tab, notify as Ref.ObjectRef<Pair<String, String>?>, app)

    /**
     * Mutable per-tab state. Its fields are read and written under AgentSession's lock, except
     * job, which run assigns after launching.
     */
    internal class TabRuntime(val id: String) {
        var harness: AgentHarness? = null
        var job: Job? = null
        var generation = 0
        var busy = false
        var lines: List<AgentLine> = emptyList()
        var pending: List<PendingTool> = emptyList()
        var error: AgentError? = null
        var proposal: String? = null
    }
}
