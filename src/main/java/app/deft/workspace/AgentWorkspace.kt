package app.deft.workspace

import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The agent workspace host. One tab slot per open workspace plus a permanent
 * Home (slug "home" == "home-canvas"). `+` opens an empty tab that can be
 * bound once to one app.
 */
class AgentWorkspace(private val recentsFile: File? = null) {
    private val _tabs = MutableStateFlow(listOf(homeTab()))
    val tabs: StateFlow<List<OpenTab>> = _tabs.asStateFlow()
    private val _selected = MutableStateFlow(HOME_ID)
    val selected: StateFlow<String> = _selected.asStateFlow()
    /**
     * Only ever incremented, so a closed tab's id is never handed out again.
     */
    private var nextEmpty = 1

    /** `true` while Home is selected. */
    val isHome: Boolean get() = isHomeSlug(_selected.value)

    fun selectedTab(): OpenTab? = _tabs.value.firstOrNull { it.id == _selected.value }
    fun tab(id: String): OpenTab? = _tabs.value.firstOrNull { it.id == id }
    fun tabForWorkspace(slug: String): OpenTab? {
        val key = if (isHomeSlug(slug)) HOME_ID else MyAppsStore.requireSlug(slug)
        return _tabs.value.firstOrNull { it.workspaceId == key }
    }

    fun select(id: String) {
        // An unknown id leaves the selection unchanged.
        if (_tabs.value.none { it.id == id }) return
        _selected.value = id
    }

    fun selectHome() = select(HOME_ID)

    /** Append at most one unbound tab; an existing one is moved to the end. */
    fun openEmpty(): String {
        val current = _tabs.value
        current.firstOrNull(OpenTab::empty)?.let { empty ->
            // Already-last empty: nothing to move.
            if (current.lastOrNull()?.id != empty.id) {
                // Moving the existing empty tab keeps at most one unbound tab open.
                _tabs.value = current.filterNot { it.id == empty.id } + empty
            }
            return empty.id
        }
        val id = "$EMPTY_PREFIX$nextEmpty"
        nextEmpty += 1
        _tabs.value = current + OpenTab(id, null)
        return id
    }

    /** Bind an empty tab to its first selected workspace. */
    fun bind(tabId: String, slug: String) {
        val key = MyAppsStore.requireSlug(slug)
        // The slug is validated before the Home check, so a bad slug fails even when tabId names
        // Home.
        if (isHomeSlug(tabId)) return  // Home is not a single-shot binding target
        val current = _tabs.value
        val tab = current.firstOrNull { it.id == tabId } ?: return
        if (tab.workspaceId != null) return  // first bind wins
        _tabs.value = current.map { if (it.id == tabId) it.copy(workspaceId = key) else it }
        touchRecent(key)
    }

    /** Return the existing workspace tab or open one at the end. */
    fun openWorkspace(slug: String): String {
        val key = MyAppsStore.requireSlug(slug)
        _tabs.value.firstOrNull { it.workspaceId == key }?.let {
            touchRecent(key)
            return it.id
        }
        // Bound tabs draw from the same counter and "tab:" prefix as empty ones, so every non-Home
        // tab id comes from one sequence.
        val id = "$EMPTY_PREFIX$nextEmpty"
        nextEmpty += 1
        _tabs.value = _tabs.value + OpenTab(id, key)
        touchRecent(key)
        return id
    }

    /** Close a tab; Home is permanent. Closing the selection falls back to Home. */
    fun close(tabId: String) {
        // Any case or spacing of "home" or "home-canvas" counts as Home here.
        if (isHomeSlug(tabId)) throw IllegalArgumentException("cannot close Home")
        val current = _tabs.value
        if (current.none { it.id == tabId }) return
        _tabs.value = current.filterNot { it.id == tabId }
        // The selection falls back to Home, not to a neighbouring tab.
        if (_selected.value == tabId) _selected.value = HOME_ID
    }

    fun closeWorkspace(slug: String) {
        tabForWorkspace(slug)?.let { close(it.id) }
    }

    /**
     * Most-recently-used bound workspaces (most recent first), capped at
     * [MAX_RECENTS]. Loaded lazily and persisted to disk; a missing file
     * reads as the empty list.
     */
    fun recents(): List<String> = synchronized(recentsLock) {
        // Monitors are reentrant, so touchRecent and forgetRecent can call this while already
        // holding recentsLock.
        recentsCache ?: loadRecents().also { recentsCache = it }
    }

    fun touchRecent(slug: String) {
        val key = MyAppsStore.requireSlug(slug)
        synchronized(recentsLock) {
            // Moves the key to the front. Touching b in [a, b, c] gives [b, a, c], and a ninth
            // distinct key drops the oldest.
            val updated = (listOf(key) + recents().filter { it != key }).take(MAX_RECENTS)
            recentsCache = updated
            saveRecents(updated)
        }
    }

    fun forgetRecent(slug: String) {
        // An invalid slug is silently ignored here, whereas touchRecent lets requireSlug's failure
        // propagate.
        val key = runCatching { MyAppsStore.requireSlug(slug) }.getOrNull() ?: return
        synchronized(recentsLock) {
            val updated = recents().filter { it != key }
            recentsCache = updated
            saveRecents(updated)
        }
    }

    private val recentsLock = Any()
    private var recentsCache: List<String>? = null

    private fun loadRecents(): List<String> {
        val file = recentsFile ?: return emptyList()
        if (!file.isFile) return emptyList()
        // Lines are trimmed and lowercased, invalid ones are dropped and duplicates keep their
        // first position, so a hand-edited file still loads.
        return file.readLines()
            .map { it.trim().lowercase() }
            .mapNotNull { runCatching { MyAppsStore.requireSlug(it) }.getOrNull() }
            .distinct()
            .take(MAX_RECENTS)
    }

    private fun saveRecents(items: List<String>) {
        val file = recentsFile ?: return
        file.parentFile?.mkdirs()
        file.writeText(items.joinToString("\n"))
    }

    companion object {
        const val HOME_ID = "home"
        const val EMPTY_PREFIX = "tab:"
        private const val MAX_RECENTS = 8

        fun isHomeSlug(raw: String?): Boolean {
            val slug = raw?.trim()?.lowercase() ?: ""
            return slug == HOME_ID || slug == "home-canvas"
        }

        private fun homeTab() = OpenTab(HOME_ID, HOME_ID)
    }
}
