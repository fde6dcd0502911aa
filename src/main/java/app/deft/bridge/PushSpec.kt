/*
 * Holds constants and stateless helpers for push delivery. route picks how an incoming push is
 * handled, payload wraps its raw bytes as base64 JSON, and endpointPayload wraps an endpoint
 * string. notification pulls a title and body out of a JSON push body using strict UTF-8 decoding
 * and length caps. No state is shared, so the helpers can be called in any order.
 */
package app.deft.bridge

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.util.Base64

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull

object PushSpec {
    const val EVENT_MESSAGE = "push.message"
    const val EVENT_ENDPOINT_CHANGED = "push.endpointChanged"
    const val EVENT_UNREGISTERED = "push.unregistered"

    const val MAX_BYTES = 4096

    const val TITLE_MAX = 200
    const val BODY_MAX = 1000

    data class Notification(val title: String, val body: String)

    enum class Route { EVENT, TRIGGER, NOTIFY, QUEUE }

    /**
     * Checks run in priority order, so live=true wins even when a trigger or notification is also
     * present; live=false, wantsTrigger=false, hasNotification=true gives NOTIFY.
     */
    fun route(live: Boolean, wantsTrigger: Boolean, hasNotification: Boolean): Route = when {
        live -> Route.EVENT
        wantsTrigger -> Route.TRIGGER
        hasNotification -> Route.NOTIFY
        else -> Route.QUEUE
    }

    /**
     * The limit is inclusive: 4096 bytes passes and 4097 is too large.
     */
    fun tooLarge(bytes: ByteArray): Boolean = bytes.size > MAX_BYTES

    fun payload(bytes: ByteArray): String =
        buildJsonObject { put("base64", JsonPrimitive(Base64.getEncoder().encodeToString(bytes))) }.toString()

    /**
     * Returns null on empty or oversized input, invalid UTF-8, non-object JSON, or a missing or
     * blank title or body.
     */
    fun notification(bytes: ByteArray): Notification? {
        if (bytes.isEmpty() || tooLarge(bytes)) return null
        val text = utf8(bytes) ?: return null
        val obj = runCatching { bridgeJson.parseToJsonElement(text) }.getOrNull() as? JsonObject
            ?: return null
        // Only JSON string primitives count, so {"title": 5} is rejected rather than read as "5".
        fun str(key: String): String? =
            (obj[key] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull
        // Trimming happens before the emptiness check, so a title of "   " is rejected.
        val title = str("title")?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val body = str("body")?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        // Truncation follows the trim, so a 250-character title keeps its first 200 characters.
        return Notification(title.take(TITLE_MAX), body.take(BODY_MAX))
    }

    fun endpointPayload(endpoint: String): String =
        buildJsonObject { put("endpoint", JsonPrimitive(endpoint)) }.toString()

    private fun utf8(bytes: ByteArray): String? = try {
        // REPORT makes bad byte sequences throw instead of being replaced, so corrupted input
        // yields null.
        Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes)).toString()
    } catch (_: CharacterCodingException) {
        null
    }
}
