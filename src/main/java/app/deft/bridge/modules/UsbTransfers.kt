package app.deft.bridge.modules

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

/** Shape validation and timeout clamping for USB transfers. */
object UsbTransfers {
    /**
     * 64 KiB, or 65,536 bytes; it caps decoded OUT data and requested IN lengths alike.
     */
    const val MAX_TRANSFER = 64 * 1024
    const val DEFAULT_TIMEOUT_MS = 1_000
    const val MAX_TIMEOUT_MS = 10_000

    /** Direction comes from the endpoint address's high bit. */
    fun isInEndpoint(address: Int): Boolean = (address and 0x80) != 0

    /** USB control: bmRequestType's direction bit decides whether it is an IN request. */
    fun isInRequest(requestType: Int): Boolean = (requestType and 0x80) != 0

    sealed interface Plan {
        data class Out(val bytes: ByteArray) : Plan
        data class In(val length: Int) : Plan
    }

    /**
     * Exactly one way to carry the data: `base64` says OUT, `length` says IN, both or
     * neither is a shape error.
     */
    fun plan(args: JsonObject, decode: (String) -> ByteArray?): Result<Plan> {
        val base64 = (args["base64"] as? JsonPrimitive)?.contentOrNull
        // A fractional value, or one outside Int range, reads as absent. Without base64 it then
        // fails as "required" rather than as out of range.
        val length = (args["length"] as? JsonPrimitive)?.intOrNull
        return when {
            // Both fields present is rejected before any base64 is decoded.
            base64 != null && length != null ->
                Result.failure(IllegalArgumentException("give base64 (OUT) or length (IN), not both"))
            base64 != null -> {
                val bytes = decode(base64)
                if (bytes == null) Result.failure(IllegalArgumentException("base64 is not valid"))
                else if (bytes.size > MAX_TRANSFER) Result.failure(IllegalArgumentException("transfer larger than $MAX_TRANSFER bytes"))
                else Result.success(Plan.Out(bytes))
            }
            // A length of 0 is accepted as a valid IN plan.
            length != null ->
                if (length !in 0..MAX_TRANSFER) Result.failure(IllegalArgumentException("length must be 0..$MAX_TRANSFER"))
                else Result.success(Plan.In(length))
            else -> Result.failure(IllegalArgumentException("base64 (OUT) or length (IN) required"))
        }
    }

    /**
     * A missing or non-integer timeout means 1000 ms; others are clamped, so 30000 becomes 10000
     * and -5 becomes 0.
     */
    fun timeout(args: JsonObject): Int =
        ((args["timeout"] as? JsonPrimitive)?.intOrNull ?: DEFAULT_TIMEOUT_MS).coerceIn(0, MAX_TIMEOUT_MS)

    /** The integer under [key] if it lies in [range], else null. */
    fun int(args: JsonObject, key: String, range: IntRange): Int? =
        (args[key] as? JsonPrimitive)?.intOrNull?.takeIf { it in range }
}
