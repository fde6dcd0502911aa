package app.deft.agent

import android.content.Context
import kotlin.jvm.internal.Ref

/**
 * Post-turn tidy-up. Clears the busy flag, drops leftover "Thinking…" placeholder
 * lines, and notifies when the user can't plausibly see the finished tab.
 */
internal suspend fun finishTabRun(
    tab: Ref.ObjectRef<AgentSession.TabRuntime>,
    notify: Ref.ObjectRef<Pair<String, String>?>,
    app: Context,
) {
    val tabId = tab.element.id
    AgentSession.setBusy(tabId, false)
    AgentSession.setLines(
        tabId,
        AgentSession.cap(
            AgentSession.linesOf(tabId).filterNot { it.role == "reasoning" && it.text == "Thinking…" },
        ),
    )
    val visible =
        AgentSession.panelOpen && AgentSession.workspace.selected.value == tabId
    // The busy flag and placeholder cleanup above still run when there is nothing to notify.
    val n = notify.element ?: return
    // A locked screen hides even the selected tab in an open panel, so that case still notifies.
    if (visible && !AgentNotify.screenLocked(app)) return
    AgentNotify.postDone(app, n.first, n.second, tabId)
}
