package app.deft.background

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Pure, Android-free decisions about *which* installed apps a native system event
 * should reach and *what* payload it carries.
 *
 * An app is only ever selected for a wake when it both **declares** the `BACKGROUND`
 * capability and the trigger, and is **granted** that capability.
 */
object BackgroundTriggers {
    /**
     * These names are compared against each app's declared trigger list through
     * BackgroundPolicy.declares, so a rename here stops matching apps that declare the old name.
     */
    const val NOTIFICATION = "notification"
    const val NOTIFY_ACTION = "notify.action"
    const val ALARMS = "alarms"
    const val CALLS = "calls"
    const val SMS = "sms"
    const val NETWORK = "network"
    const val CHARGING = "charging"
    const val BOOT = "boot"
    const val PUSH = "push"
    const val GEOFENCE = "geofence"
    const val SYNC = "sync"
    const val SCREENING = "screening"

    /**
     * Smallest accepted periodic interval; [periodicMinutes] refuses anything lower
     * rather than clamping it.
     */
    const val MIN_PERIODIC_MINUTES = 15

    const val NETWORK_QUIET_MS = 30_000L

    /**
     * Fixed urgency window in milliseconds for [name], or null when the trigger has
     * none. Only `screening` has one.
     */
    fun urgentMs(name: String): Long? {
        // Any other name, including one not listed above, has no window and gets null.
        if (name == SCREENING) return 4_000L

        return null
    }

    /**
     * Everything [targets] needs to decide one app, gathered by the caller so [targets]
     * itself stays a synchronous pure function.
     */
    data class Candidate(
        val webAppId: String,
        val declaresCapability: Boolean,
        val granted: Boolean,
        val triggers: List<String>,
    )

    /**
     * Declared + granted + trigger declared → eligible for this trigger.
     */
    fun wants(candidate: Candidate, name: String): Boolean =
        candidate.declaresCapability &&
            candidate.granted &&
            BackgroundPolicy.declares(candidate.triggers, name)

    /**
     * Ids of every candidate that [wants] [name], in the order [candidates] is given.
     */
    fun targets(candidates: List<Candidate>, name: String): List<String> =
        candidates.filter { wants(it, name) }.map { it.webAppId }

    /**
     * A periodic minutes value, or null when nothing should be scheduled: not
     * declared+granted (same gate as [wants]), no periodic value declared, or the
     * declared value sits under [MIN_PERIODIC_MINUTES].
     */
    fun periodicMinutes(candidate: Candidate): Int? {
        if (!candidate.declaresCapability || !candidate.granted) return null
        val declared = BackgroundPolicy.periodicMinutes(candidate.triggers) ?: return null
        // A declared 10 yields null rather than 15; 15 and 30 pass unchanged.
        return declared.takeIf { it >= MIN_PERIODIC_MINUTES }
    }

    /**
     * Normalized network payload: only the connected/metered facts leave this shape.
     */
    data class NetworkState(
        val connected: Boolean,
        val metered: Boolean,
    ) {
        /**
         * For example, NetworkState(true, false) gives {"connected":true,"metered":false}.
         */
        fun payload(): String =
            buildJsonObject {
                put("connected", connected)
                put("metered", metered)
            }.toString()

        companion object {
            /** No network at all. */
            val OFFLINE = NetworkState(connected = false, metered = false)

            fun of(hasInternet: Boolean, notMetered: Boolean): NetworkState =
                if (!hasInternet) {
                    // Without internet, notMetered is ignored and the state always reads metered =
                    // false.
                    OFFLINE
                } else {
                    // of(hasInternet = true, notMetered = false) gives metered = true.
                    NetworkState(connected = true, metered = !notMetered)
                }
        }
    }

    /** Normalized charging payload. */
    fun chargingPayload(charging: Boolean): String =
        buildJsonObject { put("charging", charging) }.toString()
}
