/*
 * Turns a list of capabilities into the Android runtime permission names and default-app roles
 * they need, then checks them against what the OS has granted. runtimePermissionsFor is the core
 * mapping; missingRuntime filters its output through the platform grant check, so both see the
 * same per-SDK choices. needsSmsRole and needsDialerRole check role holding only for capabilities
 * whose exclusiveGroup is "sms" or "calls". smsRoleIntent and dialerRoleIntent build the matching
 * request intents. The object keeps no state: every answer is computed fresh from the Context and
 * the capability list passed in.
 */
package app.deft.permissions

import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import app.deft.catalog.Capability

/**
 * Maps capabilities to the Android runtime permissions and default-app roles
 * they need, and checks which of them the OS hasn't granted yet.
 */
object OsPermissionHelper {

    /** Runtime permissions a request of [capabilities] needs, de-duplicated. */
    fun runtimePermissionsFor(capabilities: List<Capability>): List<String> {
        // Names are appended in capability order and may repeat; for example, [LOCATION,
        // WIFI_SCAN] appends ACCESS_FINE_LOCATION twice, and only the distinct() at the end
        // removes the copy.
        val out = mutableListOf<String>()
        for (cap in capabilities) {
            when (cap) {
                // Capabilities in this branch add nothing, so a request made only of them yields
                // an empty list and missingRuntime reports nothing missing.
                Capability.USB,
                Capability.FILES_PICK, Capability.FILES_READ,
                Capability.FILES_WRITE, Capability.INTENTS_OPEN,
                Capability.INTENTS_START, Capability.SHARE_RECEIVE,
                Capability.HAPTICS, Capability.DISPLAY,
                Capability.TILES, Capability.WIDGETS,
                Capability.CLIPBOARD_READ, Capability.MEDIA_DRM,
                Capability.MIDI, Capability.TORCH, Capability.PIP, Capability.SYSTEM_STATS,
                Capability.TTS, Capability.AUDIO_CONTROL, Capability.DND, Capability.KEYSTORE,
                Capability.PAYMENTS_REQUEST,
                Capability.CALLS_BLOCK, Capability.NETWORK_OPEN,
                Capability.NETWORK_USER, Capability.WASM, Capability.WEB_EMBED,
                Capability.STORAGE_LARGE, Capability.NET_LOCAL, Capability.NET_SOCKETS,
                Capability.WIFI_CONTROL,
                Capability.AUTH_SESSION, Capability.WEBAUTHN,
                Capability.APPS_LAUNCH, Capability.DEVICE_ID,
                Capability.BACKGROUND, Capability.MEDIA_SESSION,
                Capability.ACCOUNTS_OWN, Capability.APPS_LIST,
                Capability.USAGE_READ, Capability.NOTIFICATIONS_LISTEN,
                Capability.ACCESSIBILITY, Capability.CLIPBOARD_WATCH,
                Capability.ACCOUNTS_READ,
                Capability.LOCATION_BACKGROUND,
                Capability.ROLE_BROWSER, Capability.ROLE_ASSISTANT,
                Capability.DEVICE_ADMIN, Capability.WALLPAPER,
                Capability.IME,
                Capability.CALLS_SCREEN -> {}
                // FOREGROUND, PUSH, NOTIFICATIONS_POST, ALARMS and the SMS set all add
                // POST_NOTIFICATIONS; the final distinct() leaves a single entry.
                Capability.FOREGROUND -> out += "android.permission.POST_NOTIFICATIONS"
                Capability.PUSH -> out += "android.permission.POST_NOTIFICATIONS"
                // Both precision levels are requested together, so granting only coarse location
                // still leaves fine location in missingRuntime.
                Capability.LOCATION -> {
                    out += "android.permission.ACCESS_FINE_LOCATION"
                    out += "android.permission.ACCESS_COARSE_LOCATION"
                }
                Capability.CAMERA -> out += "android.permission.CAMERA"
                Capability.MICROPHONE, Capability.SPEECH_RECOGNIZE ->
                    out += "android.permission.RECORD_AUDIO"
                Capability.CONTACTS_READ -> out += "android.permission.READ_CONTACTS"
                // Writing contacts also asks for the read permission, matching what CONTACTS_READ
                // alone would add.
                Capability.CONTACTS_WRITE -> {
                    out += "android.permission.READ_CONTACTS"
                    out += "android.permission.WRITE_CONTACTS"
                }
                Capability.CALLS_PLACE, Capability.CALLS_CONTROL,
                Capability.CALLLOG_READ, Capability.CALLLOG_WRITE -> {
                    // Any call capability requests the whole call permission set.
                    out += "android.permission.CALL_PHONE"
                    out += "android.permission.READ_PHONE_STATE"
                    out += "android.permission.READ_CALL_LOG"
                    out += "android.permission.WRITE_CALL_LOG"
                    out += "android.permission.ANSWER_PHONE_CALLS"
                    out += "android.permission.READ_PHONE_NUMBERS"
                }
                Capability.SMS_READ, Capability.SMS_WRITE, Capability.SMS_SEND -> {
                    // Any SMS capability requests the whole SMS permission set.
                    out += "android.permission.SEND_SMS"
                    out += "android.permission.RECEIVE_SMS"
                    out += "android.permission.READ_SMS"
                    out += "android.permission.RECEIVE_MMS"
                    out += "android.permission.RECEIVE_WAP_PUSH"
                    // READ_PHONE_STATE also appears in the call set; asking for SMS and call
                    // capabilities together still yields it once.
                    out += "android.permission.READ_PHONE_STATE"
                    out += "android.permission.POST_NOTIFICATIONS"
                }
                Capability.NOTIFICATIONS_POST, Capability.ALARMS ->
                    out += "android.permission.POST_NOTIFICATIONS"
                // Wi-Fi scanning needs fine location; Android 13+ adds the
                // NEARBY_WIFI_DEVICES grant.
                Capability.WIFI_SCAN -> {
                    out += "android.permission.ACCESS_FINE_LOCATION"
                    // TIRAMISU is API 33; below it only fine location is requested for Wi-Fi
                    // scanning.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        out += "android.permission.NEARBY_WIFI_DEVICES"
                    }
                }
                // Either calendar capability asks for both read and write, so CALENDAR_READ alone
                // still prompts for WRITE_CALENDAR.
                Capability.CALENDAR_READ, Capability.CALENDAR_WRITE -> {
                    out += "android.permission.READ_CALENDAR"
                    out += "android.permission.WRITE_CALENDAR"
                }
                // All five NFC capabilities, card emulation included, share the single NFC
                // permission.
                Capability.NFC_READ, Capability.NFC_WRITE, Capability.NFC_TECH,
                Capability.NFC_HCE, Capability.NFC_HCE_PAYMENT ->
                    out += "android.permission.NFC"
                Capability.BLUETOOTH_SERIAL, Capability.BLUETOOTH_BLE_CENTRAL, Capability.BLUETOOTH_BLE_PERIPHERAL -> {
                    // API 31+ uses the Nearby Devices permissions; older releases
                    // the legacy Bluetooth ones plus fine location.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        // On API 31 and later all three Nearby Devices permissions are requested
                        // whichever Bluetooth mode the capability names.
                        out += "android.permission.BLUETOOTH_CONNECT"
                        out += "android.permission.BLUETOOTH_SCAN"
                        out += "android.permission.BLUETOOTH_ADVERTISE"
                    } else {
                        out += "android.permission.BLUETOOTH"
                        out += "android.permission.BLUETOOTH_ADMIN"
                        out += "android.permission.ACCESS_FINE_LOCATION"
                    }
                }
                // USSD reuses CALL_PHONE, which the call set also adds, so requesting USSD with a
                // call capability yields one CALL_PHONE.
                Capability.USSD -> out += "android.permission.CALL_PHONE"
                Capability.SENSORS -> out += "android.permission.ACTIVITY_RECOGNITION"
                // Android 13+ splits storage reads into per-media grants.
                Capability.MEDIA_READ -> {
                    // On API 33 and later images, video and audio are all requested, even if the
                    // app reads only one media type.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        out += "android.permission.READ_MEDIA_IMAGES"
                        out += "android.permission.READ_MEDIA_VIDEO"
                        out += "android.permission.READ_MEDIA_AUDIO"
                    } else {
                        out += "android.permission.READ_EXTERNAL_STORAGE"
                    }
                }
            }
        }
        // distinct() keeps the first occurrence of each name, so the order of the output follows
        // the first capability that needed it.
        return out.distinct()
    }

    /**
     * The runtime permissions for [capabilities] the OS hasn't granted yet.
     * Empty means the OS half is satisfied.
     */
    fun missingRuntime(context: Context, capabilities: List<Capability>): List<String> =
        runtimePermissionsFor(capabilities).filter {
            // Each name is checked on its own against the given context; an empty capability list
            // or one needing no permissions returns an empty list.
            ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
        }

    /**
     * `true` iff [capabilities] include the `sms` group and the SMS role
     * isn't held yet.
     */
    fun needsSmsRole(context: Context, capabilities: List<Capability>): Boolean {
        // Membership is decided by the capability's exclusiveGroup string, not by the capability
        // itself, so any capability tagged "sms" is enough to make the role required.
        if (capabilities.none { it.exclusiveGroup == "sms" }) return false
        // When no RoleManager can be obtained this reports the role as not needed, rather than as
        // missing, so callers won't prompt for it.
        val rm = context.getSystemService(RoleManager::class.java) ?: return false
        // Only the role check decides the result here; runtime SMS permissions are covered
        // separately by missingRuntime.
        return !rm.isRoleHeld(RoleManager.ROLE_SMS)
    }

    /** An Intent asking the system to make Deft the SMS app (role request), or null. */
    fun smsRoleIntent(context: Context): Intent? =
        context.getSystemService(RoleManager::class.java)
            ?.createRequestRoleIntent(RoleManager.ROLE_SMS)

    /**
     * `true` iff [capabilities] include the `calls` group and the dialer role
     * isn't held yet.
     */
    fun needsDialerRole(context: Context, capabilities: List<Capability>): Boolean {
        // Same pattern as needsSmsRole, keyed on the "calls" exclusiveGroup and the dialer role.
        if (capabilities.none { it.exclusiveGroup == "calls" }) return false
        // A missing RoleManager again yields false, so no dialer role request follows.
        val rm = context.getSystemService(RoleManager::class.java) ?: return false
        return !rm.isRoleHeld(RoleManager.ROLE_DIALER)
    }

    /** An Intent asking the system to make Deft the default phone app (role request), or null. */
    fun dialerRoleIntent(context: Context): Intent? =
        context.getSystemService(RoleManager::class.java)
            ?.createRequestRoleIntent(RoleManager.ROLE_DIALER)

    /** Is Google Play Services installed? */
    fun isGmsPresent(context: Context): Boolean = try {
        // Flags 0 asks for basic package info only; the call is used purely for whether it throws.
        context.packageManager.getPackageInfo("com.google.android.gms", 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        // NameNotFoundException is the only failure treated as absence; any other exception
        // propagates to the caller.
        false
    }
}
