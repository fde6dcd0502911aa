package app.deft.bridge

import java.security.SecureRandom

/**
 * The nonces of in-flight browser auth flows.
 *
 * The bridge mints a fresh 128-bit nonce per auth start and accepts it back exactly
 * once.
 *
 * Three properties matter:
 *  - **Single-use**: [complete] forgets the nonce, so a replayed redirect is a no-op.
 *  - **App-bound**: a nonce minted for one web app is rejected for any other.
 *  - **Bounded lifetime**: unconsumed nonces expire after [TTL_MS].
 * Plus [MAX_PER_APP], so one app cannot grow the set without limit.
 */
internal class AuthNonces(
    private val clock: () -> Long = System::currentTimeMillis,
    private val random: SecureRandom = SecureRandom()
) {
    /**
     * Both fields are fixed at issue; only started changes, and only from false to true.
     */
    private class Entry(val webAppId: String, val expiresAt: Long) {
        /** Set by [start]; only a started flow may be completed. */
        var started = false
    }

    /**
     * Keeps insertion order, which issue relies on to find the oldest nonces. Only the
     * synchronized methods touch it.
     */
    private val entries = LinkedHashMap<String, Entry>()

    /** One process-wide nonce store. */
    companion object {
        val shared = AuthNonces()

        const val BYTES = 16
        // Ten minutes, that is 600000 ms.
        const val TTL_MS = 10 * 60_000L
        const val MAX_PER_APP = 8
    }

    /** Mints a fresh nonce for [webAppId] and records it. Expired entries are
     *  pruned and the per-app pool trimmed, so the store cannot grow without
     *  limit here either. */
    @Synchronized
    fun issue(webAppId: String): String {
        // Pruning first keeps expired entries from counting towards MAX_PER_APP.
        prune()
        val bytes = ByteArray(BYTES)
        random.nextBytes(bytes)
        // Masking with 0xff keeps negative bytes in 0..255, so every byte gives two hex digits: 16
        // bytes make 32 lowercase characters, the shape AuthSpec.isNonce accepts.
        val nonce = bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }
        entries[nonce] = Entry(webAppId, clock() + TTL_MS)

        val mine = entries.filterValues { it.webAppId == webAppId }.keys.toList()
        // Issuing a ninth live nonce for one app drops that app's oldest one, even if it was
        // started.
        if (mine.size > MAX_PER_APP) {
            // LinkedHashMap keeps insertion order, so these are the oldest.
            mine.take(mine.size - MAX_PER_APP).forEach { entries.remove(it) }
        }
        return nonce
    }

    /**
     * Marks [nonce] as in flight for [webAppId].
     * Returns false for an unknown, expired, already started or wrong-app nonce, so a
     * caller cannot start someone else's flow.
     */
    @Synchronized
    fun start(nonce: String, webAppId: String): Boolean {
        prune()
        val e = entries[nonce] ?: return false
        if (e.webAppId != webAppId || e.started) return false
        e.started = true
        return true
    }

    /**
     * Removes [nonce] and returns its webAppId when it was started and unexpired, or
     * null for an unknown, expired or not-started nonce.
     */
    @Synchronized
    fun complete(nonce: String): String? {
        prune()
        // The nonce is removed even when it was never started, so that flow is consumed and
        // returns null.
        val e = entries.remove(nonce) ?: return null
        return if (e.started) e.webAppId else null
    }

    /** Forgets [nonce], whatever its state. */
    @Synchronized
    fun cancel(nonce: String) {
        // There is no prune or state check here; an unknown nonce is ignored.
        entries.remove(nonce)
    }

    /**
     * Discards a started nonce WITHOUT completing it. Returns false if the nonce is
     * unknown/expired or was never started, so abandon cannot be used to forget
     * arbitrary nonces.
     */
    @Synchronized
    fun abandon(nonce: String): Boolean {
        prune()
        val e = entries[nonce]
        if (e == null || !e.started) return false
        entries.remove(nonce)
        return true
    }

    /** Started, unexpired nonces for [webAppId]. NON-removing (unlike [complete]). */
    @Synchronized
    fun startedNonces(webAppId: String): List<String> {
        prune()
        return entries.filterValues { it.started && it.webAppId == webAppId }.keys.toList()
    }

    private fun prune() {
        val now = clock()
        // Expiry is inclusive: at exactly expiresAt the entry is already gone.
        entries.entries.removeAll { now >= it.value.expiresAt }
    }
}
