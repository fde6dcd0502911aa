package app.deft.bluetooth

/** Bluetooth event fanout. */
object BluetoothEventRouter {
    /**
     * The radio-lock [BluetoothRadioLock.Flag] to drop for a `bluetooth.*`
     * [event] based on its payload, or null to leave the lock as-is. A failed
     * scan drops the `Scanning` flag; a failed advertise start drops the
     * `Advertising` flag.
     */
    fun flagToDrop(event: String, scanError: Boolean, advertiseStarted: Boolean?): BluetoothRadioLock.Flag? = when {
        // Successful scan results leave the Scanning flag set. Only an errored result drops it, so
        // the radio stays held until an explicit stop.
        event == "bluetooth.bleScanResult" && scanError -> BluetoothRadioLock.Flag.Scanning
        // Only an explicit false drops the flag. A null means the payload carried no start status,
        // so the lock is left untouched.
        event == "bluetooth.bleAdvertise" && advertiseStarted == false -> BluetoothRadioLock.Flag.Advertising
        else -> null
    }

    /**
     * Which apps a Bluetooth event reaches, given the routing registries.
     * - `bleAdapter` → every interested app (caller passes them)
     * - `bleBond` → the radio owner and/or the device's GATT owner
     * - connection/MTU/PHY/characteristic events → that device's GATT owner
     * - everything else (scan, advertise, server events) → the radio owner
     */
    fun targets(
        event: String,
        deviceId: String?,
        radioOwnerId: String?,
        gattOwner: String?,
        interested: Set<String>,
    ): Set<String> = when (event) {
        "bluetooth.bleAdapter" -> interested
        "bluetooth.bleBond" -> listOfNotNull(radioOwnerId, gattOwner).toSet()
        "bluetooth.bleConnection", "bluetooth.bleMtu", "bluetooth.blePhy",
        "bluetooth.bleCharacteristic",
        -> gattOwner?.let { setOf(it) } ?: emptySet()
        else -> radioOwnerId?.let { setOf(it) } ?: emptySet()
    }

    /**
     * Bonded device ids visible to a requester: the radio owner sees every
     * bonded device; any other app sees only bonds matching its own
     * GATT-opened devices.
     */
    fun bondedDeviceIdsFor(
        requesterId: String,
        radioOwnerId: String?,
        requesterGattMacs: Set<String>,
        allBondedMacs: Set<String>,
    ): Set<String> =
        if (radioOwnerId == requesterId) allBondedMacs
        else allBondedMacs.intersect(requesterGattMacs)

    /**
     * Whether a bonding address may be revealed to [requesterId]: only to the
     * radio owner or the device's GATT owner.
     */
    fun mayBondMac(requesterId: String, radioOwnerId: String?, gattOwner: String?): Boolean =
        radioOwnerId == requesterId || gattOwner == requesterId
}
