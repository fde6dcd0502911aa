package app.deft.background

import android.Manifest
import android.content.pm.ServiceInfo
import app.deft.catalog.Capability

/**
 * Declarative map of a foreground-service type to the capabilities that authorize
 * it and the Android permissions it needs.
 */
enum class FgsType(
    val id: String,
    val serviceType: Int,
    /** Capabilities that authorize this type. `emptySet` == no gate (always allowed). */
    val anyOf: Set<Capability>,
    /** Android runtime permissions required for this type's FGS while-in-use. */
    val osPermissions: List<String>,
) {
    /**
     * Both location permissions are listed, so whileInUse is true; allowedWith only needs
     * Capability.LOCATION.
     */
    LOCATION(
        id = "location",
        serviceType = ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION,
        anyOf = setOf(Capability.LOCATION),
        osPermissions = listOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        ),
    ),
    /**
     * An empty anyOf makes allowedWith true for any granted set, even an empty one, but
     * stillAllowed still demands Capability.FOREGROUND.
     */
    MEDIA_PLAYBACK(
        id = "mediaPlayback",
        serviceType = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK,
        anyOf = emptySet(),
        osPermissions = emptyList(),
    ),
    MICROPHONE(
        id = "microphone",
        serviceType = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE,
        anyOf = setOf(Capability.MICROPHONE),
        osPermissions = listOf(Manifest.permission.RECORD_AUDIO),
    ),
    /**
     * Any single capability below authorizes this type, and none of them adds OS permissions, so
     * whileInUse is false.
     */
    CONNECTED_DEVICE(
        id = "connectedDevice",
        serviceType = ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE,
        anyOf = setOf(
            Capability.BLUETOOTH_SERIAL,
            Capability.BLUETOOTH_BLE_CENTRAL,
            Capability.BLUETOOTH_BLE_PERIPHERAL,
            Capability.USB,
            Capability.NFC_READ,
            Capability.NFC_WRITE,
            Capability.NFC_TECH,
            Capability.NFC_HCE,
        ),
        osPermissions = emptyList(),
    ),
    /**
     * This type has no capability gate, like MEDIA_PLAYBACK. union ORs service types, so an empty
     * collection gives 0 and duplicates change nothing.
     */
    DATA_SYNC(
        id = "dataSync",
        serviceType = ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
        anyOf = emptySet(),
        osPermissions = emptyList(),
    );

    /** True when [granted] authorizes this type (or it has no capability gate). */
    fun allowedWith(granted: Set<Capability>): Boolean =
        anyOf.isEmpty() || anyOf.any { it in granted }

    /** True when this type needs OS runtime permissions. */
    val whileInUse: Boolean get() = osPermissions.isNotEmpty()

    companion object {
        /** Maximum lengths of the notification body and title. */
        const val TEXT_MAX = 200
        const val TITLE_MAX = 80

        // Ids match exactly and case-sensitively; a null or unknown id returns null.
        fun fromId(id: String?): FgsType? = entries.firstOrNull { it.id == id }

        /** Bitwise union of the service types of [types]. */
        fun union(types: Collection<FgsType>): Int =
            types.fold(0) { acc, t -> acc or t.serviceType }

        /**
         * Is [type] still authorized by [granted]: requires the foreground
         * capability and a capability that authorizes [type].
         */
        fun stillAllowed(type: FgsType, granted: Set<Capability>): Boolean =
            Capability.FOREGROUND in granted && type.allowedWith(granted)
    }
}
