package app.deft.bridge

/**
 * The rules behind `capabilities.control.keystore`, kept separate from the
 * platform code so they can be tested on the JVM, where the Keystore itself cannot
 * run.
 *
 * These rules are UX and namespacing.
 */
object KeystoreAliases {

    /** Longest accepted local alias. */
    const val MAX_LENGTH = 64

    /** Longest accepted authorization validity, in seconds. */
    const val MAX_VALIDITY_SECONDS = 3600

    /** The algorithms the bridge's implementation supports. */
    val ALGORITHMS: Set<String> = setOf("EC_P256", "AES_256")

    /** A caller's local alias: letters, digits, underscore and hyphen only. */
    private val LOCAL = Regex("[A-Za-z0-9_-]{1,$MAX_LENGTH}")

    /** Accept a caller-supplied local alias only on an exact LOCAL match. */
    fun localAlias(raw: String?): String? {
        val trimmed = raw ?: return null
        // The match covers the whole string, so "" and 65-character names fail, and a dot can
        // never appear in a local alias.
        return if (LOCAL.matches(trimmed)) trimmed else null
    }

    /** The Keystore alias for a caller's local alias: `deft.<owner>.<local>`. */
    fun keystoreAlias(ownerId: String, alias: String): String = "deft.$ownerId.$alias"

    /**
     * The local name inside a Keystore alias owned by [ownerId], or null if it is not theirs.
     *
     * The owner/local boundary is cut once from the left, by the owner's prefix.
     */
    fun localName(ownerId: String, keystoreAlias: String): String? {
        // The trailing dot keeps owner "ab" from claiming "deft.abc.k". For owner "a",
        // "deft.a.b.k" leaves "b.k", which the dot rule rejects.
        val prefix = "deft.$ownerId."
        if (!keystoreAlias.startsWith(prefix)) return null
        // Re-validate rather than trust a prefix match: an alias with this prefix may carry
        // a name this bridge refuses to hand out.
        return localAlias(keystoreAlias.removePrefix(prefix))
    }

    /** From a full Keystore listing: only the aliases owned by [ownerId], as full Keystore aliases. */
    fun ownedBy(ownerId: String, keystoreAliases: Iterable<String>): List<String> =
        keystoreAliases.filter { localName(ownerId, it) != null }

    /**
     * A caller-supplied validity: 0 when absent, the value when in range, otherwise null.
     * A negative value may never reach the OS.
     */
    fun validity(raw: String?): Int? {
        if (raw == null) return 0
        // toIntOrNull also returns null on overflow, so "9999999999" is refused just like "abc".
        return when (val n = raw.toIntOrNull()) {
            null -> null
            in 0..MAX_VALIDITY_SECONDS -> n
            else -> null
        }
    }

    /** What authorizing means for a key. */
    fun lock(authRequired: Boolean, validitySeconds: Int): Lock = when {
        !authRequired -> Lock.NONE
        // Absent validity arrives here as 0, so a key that needs authorization defaults to
        // PER_USE.
        validitySeconds <= 0 -> Lock.PER_USE
        else -> Lock.TIMED
    }

    enum class Lock { NONE, PER_USE, TIMED }
}
