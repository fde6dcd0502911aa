package app.deft.bluetooth

import android.util.Base64
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * BLE bridge support. A small JSON toolkit for the compact shapes sent over
 * the bridge, plus UUID parsing for the bridge's 4/8/128-bit UUID strings.
 */

fun str(obj: JsonObject, key: String): String? = obj[key]?.jsonPrimitive?.contentOrNull

/**
 * A present value that is not a boolean falls back to default. A nested object or array throws,
 * because jsonPrimitive rejects non-primitives.
 */
fun bool(obj: JsonObject, key: String, default: Boolean = false): Boolean =
    obj[key]?.jsonPrimitive?.booleanOrNull ?: default

/**
 * Non-integer content such as "1.5" or "abc" yields default, which is null unless given.
 */
fun int(obj: JsonObject, key: String, default: Int? = null): Int? =
    obj[key]?.jsonPrimitive?.intOrNull ?: default

/**
 * A missing key or non-array yields an empty list. Non-object elements are skipped silently.
 */
fun objArray(obj: JsonObject, key: String): List<JsonObject> =
    (obj[key] as? JsonArray)?.mapNotNull { it as? JsonObject } ?: emptyList()

/**
 * JSON nulls are dropped. A nested object or array element throws from jsonPrimitive.
 */
fun strArray(obj: JsonObject, key: String): List<String> =
    (obj[key] as? JsonArray)?.mapNotNull { it.jsonPrimitive.contentOrNull } ?: emptyList()

/**
 * 4 hex chars, 8 hex chars, or a full Bluetooth UUID string → [UUID]. Expands
 * 16/32-bit shorthand against the standard Bluetooth SIG base UUID.
 */
fun parseUuid(raw: String): UUID? = runCatching {
    // Trimmed first so surrounding whitespace cannot change the length branch. Any parse failure
    // becomes null through runCatching.
    val t = raw.trim()
    when (t.length) {
        // "abcd" becomes "0000abcd-0000-1000-8000-00805f9b34fb".
        4 -> UUID.fromString("0000$t-0000-1000-8000-00805f9b34fb")
        8 -> UUID.fromString("$t-0000-1000-8000-00805f9b34fb")
        else -> UUID.fromString(t)
    }
}.getOrNull()

/** Bytes ↔ base64, the bridge's on-the-wire binary encoding. */
fun b64(bytes: ByteArray?): String =
    if (bytes == null || bytes.isEmpty()) "" else Base64.encodeToString(bytes, Base64.NO_WRAP)
/**
 * Null or blank gives an empty array and only malformed base64 gives null. Since b64 writes both
 * null and empty as "", a null round-trips to an empty array.
 */
fun fromB64(s: String?): ByteArray? =
    if (s.isNullOrBlank()) ByteArray(0) else runCatching { Base64.decode(s, Base64.DEFAULT) }.getOrNull()
