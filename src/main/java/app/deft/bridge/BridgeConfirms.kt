package app.deft.bridge

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred

/**
 * Holds pending access confirmations. A caller suspends on a [CompletableDeferred],
 * which is completed when the user decides. All access is thread-safe.
 */
internal object BridgeConfirms {
    private val pending = ConcurrentHashMap<String, CompletableDeferred<ConfirmChoice>>()
    // Optional owner per pending id, so one owner's confirms can be told apart from others'.
    private val owners = ConcurrentHashMap<String, String>()

    /** Registers a pending confirmation under [id] (optionally tagged with [owner])
     *  and returns its deferred. */
    fun register(id: String, owner: String? = null): CompletableDeferred<ConfirmChoice> =
        CompletableDeferred<ConfirmChoice>().also {
            // The owner is stored before the id becomes visible in pending, so pendingFor never
            // sees this id without its owner.
            if (owner != null) owners[id] = owner
            // Without an owner the id counts for anyPending but never for pendingFor.
            pending[id] = it
        }

    /** True when any pending confirm is awaited on behalf of [owner]. */
    fun pendingFor(owner: String): Boolean = pending.keys.any { owners[it] == owner }

    /** True when any confirmation is pending, whoever it belongs to. */
    fun anyPending(): Boolean = pending.isNotEmpty()

    /** Completes the pending confirmation under [id] with the user's [choice] and clears it. */
    fun complete(id: String, choice: ConfirmChoice) {
        owners.remove(id)
        // An unknown or already completed id does nothing, so only the first choice reaches the
        // caller.
        pending.remove(id)?.complete(choice)
    }

    /** Completes the pending confirmation under [id] with [allowed] as ALLOW/DENY. */
    fun complete(id: String, allowed: Boolean) {
        complete(id, if (allowed) ConfirmChoice.ALLOW else ConfirmChoice.DENY)
    }
}
