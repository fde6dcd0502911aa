package app.deft.background

import app.deft.bridge.BridgeArgs
import app.deft.bridge.BulkRows
import app.deft.catalog.Capability

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

/**
 * Background policy: decides which calls need the app in the foreground, and reads the
 * background triggers an app declares.
 */
object BackgroundPolicy {
    const val MANUAL = "manual"

    /** JS method names that need the foreground UI. */
    val UI_METHODS = setOf(
        "files.pickTree",
        "files.pickMedia",
        "files.saveAs",
        "files.share",
        "files.openWith",
        "intents.open",
        "intents.share",
        "intents.start",
        "intents.startForResult",
        "nfc.read",
        "usb.requestPermission",
        "bluetooth.bleEnable",
        "bluetooth.bleCreateBond",
        "tiles.request",
        "dnd.requestAccess",
        "wifi.openPanel",
        "apps.launch",
        "auth.start",
        "keystore.sign",
        "keystore.encrypt",
        "keystore.decrypt",
        "passkeys.status",
        "passkeys.create",
        "passkeys.get",
        "fgs.start",
        "notifications.open",
    )

    /** Bulk-read methods with their default row limit; they need the foreground when the requested limit needs confirmation. */
    private val BULK_DEFAULTS = mapOf(
        "sms.listThreads" to 100,
        "sms.listMessages" to 50,
        "telephony.listCalls" to 50,
    )

    /** True if `method` cannot run in the background: confirm-each capabilities, always-confirm methods, UI methods, and bulk reads whose limit needs confirmation. */
    fun needsForeground(method: String, args: JsonObject, capability: Capability): Boolean {
        // Any of these forces the foreground before the bulk-limit check runs.
        if (capability.confirmEach || method in BridgeArgs.ALWAYS_CONFIRM || method in UI_METHODS) return true
        // Methods without a bulk default can run in the background.
        val default = BULK_DEFAULTS[method] ?: return false
        // A missing or non-integer limit gives null, which BulkRows.limit resolves with the
        // method's default.
        val raw = (args["limit"] as? JsonPrimitive)?.intOrNull
        return BulkRows.needsConfirm(BulkRows.limit(raw, default))
    }

    /** Like [needsForeground] for tool calls: UI methods, and bulk reads whose limit needs confirmation. */
    fun needsForegroundForTool(method: String, args: JsonObject): Boolean {
        // Unlike needsForeground, this ignores confirm-each capabilities and ALWAYS_CONFIRM.
        if (method in UI_METHODS) return true
        val default = BULK_DEFAULTS[method] ?: return false
        val raw = (args["limit"] as? JsonPrimitive)?.intOrNull
        return BulkRows.needsConfirm(BulkRows.limit(raw, default))
    }

    /** "periodic" matches any `periodic:<minutes>` trigger; other names must appear verbatim and contain no ':'. */
    fun declares(triggers: List<String>, name: String): Boolean =
        if (name == "periodic") {
            // Matches even when the minutes part is not a number.
            triggers.any { it.startsWith("periodic:") }
        } else {
            ':' !in name && name in triggers
        }

    /** Minutes of the first `periodic:<minutes>` trigger, or null if none or not a number. */
    fun periodicMinutes(triggers: List<String>): Int? =
        triggers.firstOrNull { it.startsWith("periodic:") }?.substringAfter(':')?.toIntOrNull()
}
