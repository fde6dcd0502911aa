/*
 * Handles the push bridge methods for one web app at a time, keyed by the request's webAppId and
 * delegating to PushRegistry on the IO dispatcher. Registration first gets a waiter from
 * PushRegistry. If an endpoint is already stored it is returned at once; otherwise the call
 * suspends up to the timeout for the waiter to finish. Status only reads the stored endpoint and
 * distributor and never waits. Success comes back as a JSON object in BridgeOutcome.Ok, and
 * failures as Err with code "unsupported".
 */
package app.deft.bridge.modules

import android.content.Context
import app.deft.bridge.BridgeModule
import app.deft.bridge.BridgeOutcome
import app.deft.bridge.BridgeRequest
import app.deft.push.PushRegistry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/** Web Push delivery to web apps (UnifiedPush). */
public class PushModule(
    private val context: Context,
) : BridgeModule {

    /**
     * The whole dispatch runs on Dispatchers.IO, so the PushRegistry calls stay off the caller's
     * thread. An unknown method name becomes Err carrying that name.
     */
    override suspend fun invoke(request: BridgeRequest): BridgeOutcome = withContext(Dispatchers.IO) {
        when (request.method) {
            "push.register" -> register(request.webAppId)
            "push.unregister" -> {
                PushRegistry.unregister(context, request.webAppId)
                BridgeOutcome.Ok()
            }
            "push.status" -> status(request.webAppId)
            else -> BridgeOutcome.Err("unsupported", request.method)
        }
    }

    /**
     * Registers this web app for push. A stored endpoint is given back at once;
     * otherwise waits up to [REGISTER_TIMEOUT_MS] for the distributor to send one.
     */
    private suspend fun register(webAppId: String): BridgeOutcome {
        // A null waiter is read as "no distributor" and reported with NO_DISTRIBUTOR before any
        // endpoint lookup.
        val waiter = PushRegistry.register(context, webAppId)
            ?: return BridgeOutcome.Err("unsupported", NO_DISTRIBUTOR)
        // register has already been called at this point, so an app with a stored endpoint still
        // re-registers, then gets that endpoint back without waiting.
        PushRegistry.endpoint(context, webAppId)?.let { return endpoint(it) }
        // The result is null on timeout and also when the waiter finishes with null; isCompleted
        // tells the two apart. A null answer within 15 seconds gives "did not accept", and no
        // answer at all gives "did not answer".
        val endpoint = withTimeoutOrNull(REGISTER_TIMEOUT_MS) { waiter.await() }
            ?: return BridgeOutcome.Err(
                "unsupported",
                if (waiter.isCompleted) "The push app did not accept this app"
                else "The push app did not answer. Open it and try again",
            )
        return endpoint(endpoint)
    }

    /**
     * Both success paths of register use this shape: {"endpoint": value}.
     */
    private fun endpoint(endpoint: String): BridgeOutcome.Ok = BridgeOutcome.Ok(
        buildJsonObject { put("endpoint", JsonPrimitive(endpoint)) },
    )

    /**
     * "registered" is true only while an endpoint is stored. The endpoint and distributor keys are
     * left out, not set to null, when absent.
     */
    private fun status(webAppId: String): BridgeOutcome {
        val endpoint = PushRegistry.endpoint(context, webAppId)
        val distributor = PushRegistry.distributor(context)
        return BridgeOutcome.Ok(
            buildJsonObject {
                put("registered", JsonPrimitive(endpoint != null))
                if (endpoint != null) put("endpoint", JsonPrimitive(endpoint))
                if (distributor != null) put("distributor", JsonPrimitive(distributor))
            },
        )
    }

    public companion object {
        /** How long to wait for the distributor to send an endpoint. */
        public const val REGISTER_TIMEOUT_MS: Long = 15_000L

        /** Shown when no distributor is installed. */
        public const val NO_DISTRIBUTOR: String = "Install a UnifiedPush distributor such as ntfy"
    }
}
