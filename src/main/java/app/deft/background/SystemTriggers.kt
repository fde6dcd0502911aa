package app.deft.background

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.core.content.ContextCompat

/**
 * Android system-state triggers: a network TRANSITION and power
 * connect/disconnect. Each fires `wake(type, payload)`.
 *
 * Power is observed through a broadcast receiver and fires directly
 * on every connect or disconnect.
 *
 * Network is observed through the default-network callback. The
 * state found at [start] is a baseline, not a change, so it does not
 * fire. Changes are debounced ([TriggerDebounce]): a changed state
 * must HOLD for 30 s without another change before it fires, so a
 * handover's burst of callbacks collapses into at most one wake.
 */
class SystemTriggers(
    private val context: Context,
    private val wake: (type: String, payload: String?) -> Unit,
) {
    /**
     * The callback is registered on this handler and the fire timer posts to it, so the debounce
     * is touched from one thread only.
     */
    private val main = Handler(Looper.getMainLooper())
    private var started = false
    private var lastSeen: BackgroundTriggers.NetworkState? = null
    private val network = TriggerDebounce<BackgroundTriggers.NetworkState>(30_000L)
    private val fireNetwork = object : Runnable {
        override fun run() {
            val now = SystemClock.elapsedRealtime()
            val state = network.due(now)
            if (state != null) {
                wake("network", state.payload())
                return
            }
            // Not due yet, but a newer state restarted the clock
            // since this runnable was posted: re-arm for the NEWEST
            // deadline.
            val seen = lastSeen ?: return
            // If lastSeen equals the last delivered state, offer returns null and nothing re-arms.
            val newest = network.offer(seen, now) ?: return
            // Clamped at 0 so an already-passed deadline runs at once.
            main.postDelayed(this, (newest - now).coerceAtLeast(0))
        }
    }

    private val power = object : BroadcastReceiver() {
        override fun onReceive(c: Context, intent: Intent) {
            val type = when (intent.action) {
                Intent.ACTION_POWER_CONNECTED -> true
                Intent.ACTION_POWER_DISCONNECTED -> false
                else -> return
            }
            wake("charging", BackgroundTriggers.chargingPayload(type))
        }
    }

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        // Repeats of an unchanged state do not restart the debounce clock.
        override fun onCapabilitiesChanged(n: Network, caps: NetworkCapabilities) = seen(stateOf(caps))
        override fun onLost(n: Network) = seen(BackgroundTriggers.NetworkState.OFFLINE)
    }

    fun start() {
        if (started) return
        started = true
        // A network failure is logged and does not stop the power registration below.
        runCatching {
            val cm = context.getSystemService(ConnectivityManager::class.java)!!
            // The current state is the debounce's BASELINE: it is not
            // a change, so it does not fire.
            val network = cm.activeNetwork
            val initial = network?.let(cm::getNetworkCapabilities)
                ?.let(::stateOf) ?: BackgroundTriggers.NetworkState.OFFLINE
            lastSeen = initial
            // Baselined before registering, so a first callback reporting the same state fires
            // nothing.
            this.network.baseline(initial)
            cm.registerDefaultNetworkCallback(networkCallback, main)
        }.onFailure { Log.w(TAG, "network trigger unavailable", it) }
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_POWER_CONNECTED)
            addAction(Intent.ACTION_POWER_DISCONNECTED)
        }
        ContextCompat.registerReceiver(
            context, power, filter, ContextCompat.RECEIVER_NOT_EXPORTED,
        )
    }

    fun stop() {
        if (!started) return
        started = false
        // Cancelled first so a pending network wake cannot fire after stop.
        main.removeCallbacks(fireNetwork)
        // Wrapped because unregistering a callback that was never registered throws, as when the
        // network setup in start failed.
        runCatching {
            context.getSystemService(ConnectivityManager::class.java)
                ?.unregisterNetworkCallback(networkCallback)
        }
        runCatching { context.unregisterReceiver(power) }
    }

    /** A *change* in reachability is the event (present-state updates
     *  are ignored); absorb handovers, then fire once it settles. */
    private fun seen(state: BackgroundTriggers.NetworkState) {
        lastSeen = state
        val now = SystemClock.elapsedRealtime()
        // Only one timer is pending at a time; a new state replaces the old deadline.
        main.removeCallbacks(fireNetwork)
        // Null means a return to the delivered state: the timer stays cancelled and the flap is
        // dropped.
        val deadline = network.offer(state, now) ?: return
        main.postDelayed(fireNetwork, (deadline - now).coerceAtLeast(0))
    }


    private fun stateOf(caps: NetworkCapabilities): BackgroundTriggers.NetworkState =
        BackgroundTriggers.NetworkState.of(
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET),
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) ||
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_TEMPORARILY_NOT_METERED),
        )

    private companion object {
        const val TAG = "SystemTriggers"
    }
}
