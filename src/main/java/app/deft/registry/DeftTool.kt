package app.deft.registry

import java.security.MessageDigest

import kotlinx.serialization.json.JsonObject

/**
 * An in-Process agent tool: a handler function declared by the manifest.
 */
data class DeftTool(
    val name: String,
    val description: String,
    val params: JsonObject,
    val handlerPath: String,
    val fn: String,
    val isolate: Boolean,
    /** Hash of the handler code; empty until set. */
    val codeHash: String = "",
) {
    /** A copy carrying the given handler code hash. */
    fun withCode(hash: String) = copy(codeHash = hash)

    /**
     * The fingerprint a consent is bound to: the first 6 bytes, as hex, of a
     * SHA-256 over name, description, params, handler target, isolate flag
     * and code hash, so any change to these changes the key.
     */
    fun fingerprint(): String {
        // Field order is part of the key; reordering or adding a field changes every fingerprint,
        // so no stored consent matches.
        val preimage = listOf(name, description, params.toString(),
            "$handlerPath#$fn", isolate.toString(), codeHash).joinToString("\n")
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(preimage.toByteArray(Charsets.UTF_8))
        // Each byte, negatives included, formats as two hex digits, so the result is always 12
        // characters.
        return digest.take(6).joinToString("") { "%02x".format(it) }
    }

    /**
     * Name plus fingerprint, e.g. "search@" followed by 12 hex digits.
     */
    fun consentKey(): String = "$name@${fingerprint()}"
}
