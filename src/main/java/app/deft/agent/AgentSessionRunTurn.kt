/*
 * Runs one agent turn for a tab. It prepares the tab on the main thread, runs the supplied block
 * with the text, tool and reasoning handlers, then finishes the turn on the main thread.
 * Cancellation closes the stream and rethrows. Other failures are logged and reported. A
 * notification is posted only when this run's generation still matches the tab's.
 */
package app.deft.agent

import android.content.Context
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

internal suspend fun AgentSession.runTurn(
    block: suspend (
        AgentHarness,
        suspend (String) -> Unit,
        suspend (String) -> Unit,
        suspend (String) -> Unit
    ) -> TurnResult,
    instance: Ref.ObjectRef<AgentHarness>,
    tab: Ref.ObjectRef<AgentSession.TabRuntime>,
    gen: Ref.IntRef,
    reasoningId: Ref.ObjectRef<String?>,
    streamId: Ref.ObjectRef<String?>,
    app: Context
) {
    // Holds the notification payload: a done message on success, or a title-to-text pair on
    // failure. It stays null if cancellation ends the turn before either is set.
    val notify = Ref.ObjectRef<Any?>()

    try {
        // Setup happens before the block runs, so the handlers start from a prepared tab.
        withContext(Dispatchers.Main.immediate) {
            AgentSession.prepareTurn(reasoningId, tab)
        }

        val result = block.invoke(
            instance.element,
            AgentSession.onTextHandler(tab, streamId),
            AgentSession.onToolHandler(tab),
            AgentSession.onReasoningHandler(tab, reasoningId)
        )

        withContext(Dispatchers.Main.immediate) {
            AgentSession.finishTurn(tab, result, streamId)
        }

        // Set only after finishTurn returns, so a failure inside finishTurn leads to the error
        // pair instead.
        notify.element = AgentSession.doneMessage(tab.element.id, result)
    } catch (e: CancellationException) {
        // NonCancellable lets the stream close even though this coroutine is already cancelled.
        withContext(NonCancellable + Dispatchers.Main.immediate) {
            AgentSession.closeStream(streamId, tab)
        }
        // Rethrown so the caller still sees the cancellation.
        throw e
    } catch (e: Throwable) {
        val err = AgentError.from(e)
        instance.element.log.error(err)

        withContext(Dispatchers.Main.immediate) {
            AgentSession.reportError(tab, err)
        }

        // A failed turn is reported with the tab's notification title and the error's display
        // text.
        notify.element = AgentSession.notifyTitle(tab.element.id) to err.display()
    } finally {
        // Only the latest run of this tab posts the notification; a stale run skips it.
        if (gen.element == AgentSession.generationOf(tab.element.id)) {
            withContext(NonCancellable + Dispatchers.Main.immediate) {
                AgentSession.postNotification(tab, notify, app)
            }
        }
    }
}
