package app.deft.bridge.modules

import android.os.SystemClock
import app.deft.bridge.BridgeModule
import app.deft.bridge.BridgeOutcome
import app.deft.bridge.BridgeRequest
import app.deft.bridge.BridgeService
import app.deft.bridge.CallRate
import app.deft.catalog.Capability
import app.deft.catalog.isGranted

/**
 * The embedded-app network bridge — `net.fetch`. The app makes no request itself; it asks the
 * host, which rate-limits the call per app, parses the arguments and hands the request to
 * [NetFetchClient] together with the domains the app declares and whether it holds the
 * `NETWORK_OPEN` and `NET_LOCAL` capabilities.
 */
class NetFetchModule(private val service: BridgeService) : BridgeModule {
    /**
     * Allows up to 60 calls per 60,000 ms window, keyed by webAppId and held by this module
     * instance.
     */
    private val rate = CallRate(MAX_PER_MINUTE, WINDOW_MS)

    override suspend fun invoke(request: BridgeRequest): BridgeOutcome {
        // The limit is checked before parsing and the app lookup, so malformed calls and calls
        // from unknown apps are still rate-limited. elapsedRealtime is monotonic, so wall-clock
        // changes cannot shift the window.
        if (!rate.tryAcquire(request.webAppId, SystemClock.elapsedRealtime())) {
            return BridgeOutcome.Err("rate_limited", "At most $MAX_PER_MINUTE fetches a minute")
        }
        val args = when (val parsed = NetFetchClient.parse(request.args)) {
            is NetFetchClient.Parsed.Bad -> return BridgeOutcome.Err("invalid_args", parsed.message)
            is NetFetchClient.Parsed.Ok -> parsed.args
        }
        val repo = service.repository
        // An unknown app id is reported as not_granted, not invalid_args.
        val app = repo.getApp(request.webAppId)
            ?: return BridgeOutcome.Err("not_granted", "Unknown app")
        val listed = repo.networkFor(app)
        val open = holds(request.webAppId, Capability.NETWORK_OPEN)
        val local = holds(request.webAppId, Capability.NET_LOCAL)
        return NetFetchClient.fetch(args.target, args.method, args.mode, args.headers, listed, open, local)
    }

    /** A capability counts only if the app declares it and its grant level is a granted one. */
    private suspend fun holds(webAppId: String, cap: Capability): Boolean {
        val repo = service.repository
        if (!repo.declaredCapabilities(webAppId).contains(cap)) {
            return false
        }
        return repo.grantLevel(webAppId, cap).isGranted()
    }

    companion object {
        private const val MAX_PER_MINUTE = 60
        private const val WINDOW_MS = 60_000L
    }
}
