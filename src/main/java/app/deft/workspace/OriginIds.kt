package app.deft.workspace

import java.security.MessageDigest
import java.security.SecureRandom

/**
 * Origin-id policy. The origin id is used as a hostname label, so it must
 * stay a syntactically valid DNS label.
 *
 * - Packaged fixture: the id is a SHA-256 of `{author_key}/{publication_id}`
 *   (author key trimmed) rendered in the base32 alphabet (a–z, 2–7) and
 *   truncated to [LENGTH] characters. Deterministic.
 * - Local workspace: [LENGTH] random characters from the same alphabet.
 */
object OriginIds {
    private const val ALPHABET = "abcdefghijklmnopqrstuvwxyz234567"
    const val LENGTH = 20

    private val random = SecureRandom()

    /** A fresh random local workspace id. */
    fun local(): String = buildString(LENGTH) {
        // nextInt(32) picks each of the 32 alphabet characters with equal chance, so an id carries
        // 100 random bits.
        repeat(LENGTH) { append(ALPHABET[random.nextInt(ALPHABET.length)]) }
    }

    /** Deterministic id for a packaged publication. */
    fun packaged(authorKey: String, id: String): String {
        val raw = MessageDigest.getInstance("SHA-256")
            .digest("${authorKey.trim()}/$id".toByteArray(Charsets.UTF_8))
        // SHA-256 gives 32 bytes (256 bits), which encode to 52 characters. Keeping the first 20
        // retains 100 bits.
        return base32(raw).take(LENGTH)
    }

    /**
     * Reject anything that could stop being a valid origin label: exactly
     * [LENGTH] characters, all from the base32 alphabet.
     */
    fun isValid(value: String): Boolean =
        value.length == LENGTH && value.all { it in ALPHABET }

    private fun base32(bytes: ByteArray): String {
        val out = StringBuilder()
        var buffer = 0
        var bits = 0
        for (byte in bytes) {
            // Older bits shift out of the Int over time. Only the lowest few bits are ever read,
            // because fewer than 5 are pending before each shift.
            buffer = (buffer shl 8) or (byte.toInt() and 0xff)
            bits += 8
            while (bits >= 5) {
                out.append(ALPHABET[(buffer shr (bits - 5)) and 0x1f])
                bits -= 5
            }
        }
        // 256 mod 5 leaves 1 bit, which is zero-padded on the right to form the last character.
        if (bits > 0) out.append(ALPHABET[(buffer shl (5 - bits)) and 0x1f])
        return out.toString()
    }
}
