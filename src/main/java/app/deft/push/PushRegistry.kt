package app.deft.push

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.CompletableDeferred
import org.unifiedpush.android.connector.UnifiedPush
import java.util.concurrent.ConcurrentHashMap

/**
 * Per-webapp registration state for Web Push, backed by SharedPreferences:
 * `reg/<id>` = wants push, `ep/<id>` = the endpoint URL UnifiedPush gave us.
 *
 * State is written with a synchronous `commit()` (not `apply()`), so it is persisted before the
 * broadcast receiver's `goAsync()` work finishes.
 *
 * When a fresh endpoint lands, [onEndpoint] resolves the matching deferred so a waiting
 * registration request gets the endpoint.
 */
object PushRegistry {

    /**
     * Renaming this file orphans every stored registration and endpoint.
     */
    private const val PREFS = "fl_push"

    // One pending "get a push endpoint" request per webapp. [onEndpoint] completes and removes it
    // with the endpoint; [onFailed], [onUnregistered] and [unregister] complete and remove it with
    // null. Process-local.
    private val waiters = ConcurrentHashMap<String, CompletableDeferred<String?>>()

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun keyRegistered(webAppId: String) = "reg/$webAppId"
    private fun keyEndpoint(webAppId: String) = "ep/$webAppId"

    fun endpoint(context: Context, webAppId: String): String? =
        prefs(context).getString(keyEndpoint(webAppId), null)

    /** Every UnifiedPush distributor installed on the device, sorted. */
    fun distributors(context: Context): List<String> =
        UnifiedPush.getDistributors(context).sorted()

    /** The user's chosen distributor package, or null if none has been picked yet. */
    fun distributor(context: Context): String? = UnifiedPush.getSavedDistributor(context)

    /** Begin (or retry) registration for [webAppId] and return its pending endpoint deferred. It is
     *  completed with the endpoint once the distributor hands one over, or with null if the
     *  registration fails or is dropped. A pending deferred for the same webapp is reused.
     *  Returns null only when no distributor is installed (nothing was committed, so there's
     *  nothing to await). */
    fun register(context: Context, webAppId: String): CompletableDeferred<String?>? {
        val distributors = distributors(context)
        // This returns before any distributor is saved or any pref is written.
        if (distributors.isEmpty()) return null
        // Default to the first distributor the first time; don't override a choice the user made.
        if (distributor(context) == null) {
            // The list is sorted, so the default is the alphabetically first package name, the
            // same on every call.
            UnifiedPush.saveDistributor(context, distributors.first())
        }
        // The waiter is installed before registerApp, so an endpoint that arrives quickly still
        // finds it. A retry reuses the existing deferred, so earlier callers are resolved too.
        val deferred = waiters.getOrPut(webAppId) { CompletableDeferred() }
        // Mark the wish synchronously; the endpoint is left unset until the distributor hands one over.
        prefs(context).edit().putBoolean(keyRegistered(webAppId), true).commit()
        // This call doesn't produce the endpoint. The result arrives later through onEndpoint,
        // onFailed or onUnregistered.
        UnifiedPush.registerApp(context, webAppId)
        return deferred
    }

    /** Drop any push registration for [webAppId]: clears the stored state synchronously (`commit`),
     *  resolves a pending registration request with null and unregisters with the distributor,
     *  ignoring any error from it. No-op when the webapp had no registration. */
    fun unregister(context: Context, webAppId: String) {
        val prefs = prefs(context)
        // A webapp that is registered but still waiting for its endpoint also counts, so its
        // pending request gets resolved.
        if (prefs.getBoolean(keyRegistered(webAppId), false) ||
            prefs.getString(keyEndpoint(webAppId), null) != null
        ) {
            prefs.edit().remove(keyRegistered(webAppId)).remove(keyEndpoint(webAppId)).commit()
            
            // remove-then-complete means each deferred is completed at most once, even if a
            // receiver callback races this.
            waiters.remove(webAppId)?.complete(null)

            // Local state is already cleared, so a throwing distributor call can't leave a
            // half-removed registration.
            runCatching { UnifiedPush.unregisterApp(context, webAppId) }
        }
    }

    /** UnifiedPush handed us a fresh endpoint → persist it (still registered). Returns the endpoint
     *  this replaced, or null for a first registration, so the receiver fires the `endpointChanged`
     *  event to the webapp only when there was a previous endpoint. Also completes any waiting
     *  registration request. */
    fun onEndpoint(context: Context, webAppId: String, endpoint: String): String? {
        val prefs = prefs(context)
        // This must be read before the write below overwrites it.
        val previous = prefs.getString(keyEndpoint(webAppId), null)
        prefs.edit().putBoolean(keyRegistered(webAppId), true).putString(keyEndpoint(webAppId), endpoint).commit()
        // If a registration request is waiting on this fresh endpoint, hand it over and clear the slot.
        waiters.remove(webAppId)?.complete(endpoint)
        return previous
    }

    /** UnifiedPush couldn't register [webAppId] → forget the registration and the endpoint, and
     *  resolve any waiting registration request with null instead of leaving it hanging.
     */
    fun onFailed(context: Context, webAppId: String) {
        prefs(context).edit()
            .remove(keyRegistered(webAppId))
            .remove(keyEndpoint(webAppId))
            .commit()
        waiters.remove(webAppId)?.complete(null)
    }

    /** UnifiedPush decided [webAppId] shouldn't get pushes any more → forget both the registration
     *  and the endpoint, and resolve any waiting registration request with null. Returns whether an
     *  endpoint was dropped (i.e. this wasn't an echo of our own [unregister], which already removed
     *  it), so the receiver fires the `unregistered` event only in that case.
     */
    fun onUnregistered(context: Context, webAppId: String): Boolean {
        val prefs = prefs(context)
        // This is captured before the removal, because afterwards it would always be false.
        val hadEndpoint = prefs.getString(keyEndpoint(webAppId), null) != null
        prefs.edit().remove(keyRegistered(webAppId)).remove(keyEndpoint(webAppId)).commit()
        // The slot is emptied, so a later register() starts with a fresh deferred.
        waiters.remove(webAppId)?.complete(null)
        return hadEndpoint
    }
}
