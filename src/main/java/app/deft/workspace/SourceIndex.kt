/*
 * Checks a JSON envelope of body, publicKey and signature, then returns the package names in body.
 * The key must match an optional pinned key, and the signature must verify over the string
 * DeftJcs.of makes from body. Only then are serial and expiry read. Callers can pass the returned
 * serial and key back as previousSerial and pinnedKey on the next call.
 */
package app.deft.workspace

import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.time.Instant
import java.util.Base64

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/** Verifies a signed package index and lists the package names it holds. */
object SourceIndex {
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Result of a passing verify, with the envelope key kept for pinning.
     */
    data class Checked(
        val serial: Long,
        val packageNames: List<String>,
        val publicKey: String,
    )

    /**
     * Verifies JCS(body) against publicKey and checks anti-rollback + freshness.
     * previousSerial: serial of the known-good index (null = first fetch). A lower serial is
     * rejected. pinnedKey: publicKey of the known-good index; an index carrying another key is
     * rejected.
     */
    fun verify(
        text: String,
        previousSerial: Long? = null,
        now: Instant = Instant.now(),
        pinnedKey: String? = null,
    ): Checked {
        /**
         * A non-object root or body makes jsonObject throw IllegalArgumentException, like the
         * missing-field errors.
         */
        val root = json.parseToJsonElement(text).jsonObject
        val body = root["body"]?.jsonObject ?: throw IllegalArgumentException("missing body")
        val key = root["publicKey"]?.jsonPrimitive?.content ?: throw IllegalArgumentException("missing publicKey")
        val sig = root["signature"]?.jsonPrimitive?.content ?: throw IllegalArgumentException("missing signature")

        /**
         * Checked before the signature, so a validly signed index under a new key is still
         * refused.
         */
        require(pinnedKey == null || key == pinnedKey) { "index key changed" }
        require(verifySig(DeftJcs.of(body), sig, key)) { "bad signature" }

        val serial = body["serial"]?.jsonPrimitive?.longOrNull ?: throw IllegalArgumentException("missing serial")
        /**
         * An equal serial passes: previous 7 accepts 7 and rejects 6.
         */
        if (previousSerial != null && serial < previousSerial) {
            throw IllegalArgumentException("index rollback")
        }
        /**
         * Expiry is optional, and an expiry equal to now still passes.
         */
        body["expires"]?.jsonPrimitive?.content?.let { exp ->
            require(!Instant.parse(exp).isBefore(now)) { "index expired" }
        }

        /**
         * Non-object entries and entries without a primitive name are skipped, and a missing
         * packages array gives an empty list.
         */
        val names =
            (body["packages"] as? JsonArray)?.mapNotNull {
                ((it as? JsonObject)?.get("name") as? kotlinx.serialization.json.JsonPrimitive)?.contentOrNull
            } ?: emptyList()
        return Checked(serial, names, key)
    }

    /**
     * runCatching turns any exception, such as from Base64 decoding or key parsing, into false.
     */
    private fun verifySig(payload: String, signatureB64: String, publicB64: String): Boolean = runCatching {
        val pub = KeyFactory.getInstance("").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(publicB64)))
        Signature.getInstance("").apply {
            initVerify(pub)
            update(payload.toByteArray(Charsets.UTF_8))
        }.verify(Base64.getDecoder().decode(signatureB64))
    }.getOrDefault(false)
}
