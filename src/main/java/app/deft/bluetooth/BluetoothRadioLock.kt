package app.deft.bluetooth

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Single-owner radio lock. One app holds the radio while any of its flags
 * (scanning / advertising / server) are set; the lock is freed when the last
 * flag is dropped.
 *
 * Separately from that flag/holder model, each connected device is owned by
 * at most one app ([claimGatt]/[releaseGatt]).
 */
class BluetoothRadioLock {
    enum class Flag { Scanning, Advertising, Server }

    /** The current holder's id, or null when the radio is idle. */
    @Volatile
    var ownerId: String? = null
        private set

    /**
     * Volatile so unsynchronized readers such as isRadioOwner see values written under the
     * monitor.
     */
    @Volatile
    var ownerName: String? = null
        private set

    /**
     * Non-empty exactly while ownerId is non-null. tryAcquire always adds a flag after taking
     * ownership, and every path that empties it also clears the holder.
     */
    private val flags = mutableSetOf<Flag>()

    /** normalizedMac → webAppId of the GATT device owner. */
    private val gattOwners = LinkedHashMap<String, String>()
    /**
     * Per-instance flow. publish also mirrors each change into the process-wide ownerFlow.
     */
    private val ownerState = MutableStateFlow<Pair<String, String>?>(null)

    /** (id, name) of the holder, or null — observable. */
    val owner: StateFlow<Pair<String, String>?> = ownerState.asStateFlow()

    /**
     * Tries to take [flag] for [webAppId]. Succeeds when the radio is free or
     * the same app already holds it. Returns false when another app holds.
     */
    @Synchronized
    fun tryAcquire(webAppId: String, flag: Flag, name: String): Boolean {
        // The name is recorded only when the radio is taken. A later acquire by the same app keeps
        // the first name.
        if (ownerId == null) {
            ownerId = webAppId
            ownerName = name
            publish()
        }
        if (ownerId != webAppId) return false
        // Flags are a set, so repeated acquires of one flag are undone by a single dropFlag.
        flags.add(flag)
        return true
    }

    /** Whether [webAppId] may use the radio (free, or it is the holder). */
    @Synchronized
    fun canUseRadio(webAppId: String): Boolean = ownerId == null || ownerId == webAppId

    /** Whether [webAppId] is the current radio holder. */
    fun isRadioOwner(webAppId: String): Boolean = ownerId == webAppId

    /** Drops [flag] if [webAppId] is the current holder. */
    @Synchronized
    fun dropFlag(webAppId: String, flag: Flag) {
        if (ownerId != webAppId) return
        flags.remove(flag)
        // The holder is released only when its last flag goes. Dropping a flag it never held
        // leaves the others in place.
        if (flags.isEmpty()) {
            ownerId = null
            ownerName = null
            publish()
        }
    }

    /** Drops [flag] from whichever app holds the radio. */
    @Synchronized
    fun dropOwnerFlag(flag: Flag) {
        // @Synchronized is reentrant, so reading the holder and dropping its flag happen under one
        // monitor.
        val owner = ownerId ?: return
        dropFlag(owner, flag)
    }

    /** Result of tearing an app down. */
    data class AppRelease(val heldRadio: Boolean, val gattDevices: Set<String>)

    /**
     * Claims the GATT connection for [deviceId] on behalf of [webAppId].
     * Returns false when another app already owns that device.
     */
    @Synchronized
    fun claimGatt(deviceId: String, webAppId: String): Boolean {
        /**
         * Keys are uppercased, so "aa:bb..." and "AA:BB..." map to one owner.
         */
        val mac = bleMac(deviceId)
        val existing = gattOwners[mac]
        if (existing == null) {
            gattOwners[mac] = webAppId
            return true
        }
        /**
         * Re-claiming by the current owner succeeds and changes nothing.
         */
        return existing == webAppId
    }

    /** The app owning [deviceId]'s GATT connection, if any. */
    @Synchronized
    fun gattOwner(deviceId: String): String? = gattOwners[bleMac(deviceId)]

    /** The devices [webAppId] currently owns. */
    @Synchronized
    fun gattDevicesOf(webAppId: String): Set<String> =
        gattOwners.filterValues { it == webAppId }.keys.toSet()

    /** Releases [deviceId]'s ownership. */
    @Synchronized
    fun releaseGatt(deviceId: String) {
        // The caller is not checked. Whichever app owned the device loses it.
        gattOwners.remove(bleMac(deviceId))
    }

    /**
     * Drops every hold/flag and every GATT device owned by [webAppId], then
     * returns what it had held so the caller can tear the actual session down.
     */
    @Synchronized
    fun releaseApp(webAppId: String): AppRelease {
        // The returned ids are the uppercased keys, not the caller's original spelling.
        val devices = gattOwners.filterValues { it == webAppId }.keys.toSet()
        devices.forEach { gattOwners.remove(it) }
        val heldRadio = ownerId == webAppId
        // The flow is published only when the holder changes. Releasing a GATT-only app emits
        // nothing.
        if (heldRadio) {
            flags.clear()
            ownerId = null
            ownerName = null
            publish()
        }
        return AppRelease(heldRadio, devices)
    }

    /** Drops every hold and every GATT owner. */
    @Synchronized
    fun clearAll() {
        flags.clear()
        ownerId = null
        ownerName = null
        gattOwners.clear()
        // An idle lock publishes null again. StateFlow skips equal values, so observers see no
        // emission.
        publish()
    }

    /** The radio holder and every GATT device owner. */
    @Synchronized
    fun interestedAppIds(): Set<String> {
        val out = mutableSetOf<String>()
        ownerId?.let { out.add(it) }
        // A set, so an app that is both holder and GATT owner appears once.
        out.addAll(gattOwners.values)
        return out
    }

    private fun publish() {
        // Falls back to the id when no name is recorded.
        val snapshot = ownerId?.let { id -> id to (ownerName ?: id) }
        ownerState.value = snapshot
        // Shared by every instance, so the most recent publish from any lock wins.
        publishedOwner.value = snapshot
    }

    companion object {
        /** Holder snapshot shared across all lock instances in the process. */
        private val publishedOwner = MutableStateFlow<Pair<String, String>?>(null)
        val ownerFlow: StateFlow<Pair<String, String>?> = publishedOwner.asStateFlow()
    }
}
