package app.deft.bridge

import java.util.concurrent.ConcurrentHashMap

/**
 * Brief memory of runtime Android permission answers. Each recorded answer
 * expires after [windowMs]. It is keyed per app and permission, never global
 * across apps.
 */
class DenyCooldown(private val windowMs: Long = WINDOW_MS) {
    private val entries = ConcurrentHashMap<String, Pair<Long, RuntimePermissions.Answer>>()

    fun record(webAppId: String, permissions: List<String>, answer: RuntimePermissions.Answer, now: Long) {
        // Stores the expiry time, not the time of the answer.
        permissions.forEach { entries[key(webAppId, it)] = (now + windowMs) to answer }
    }

    /**
     * The first permission in list order with an unexpired answer wins. Expired entries stay until
     * overwritten or cleared.
     */
    fun lastRefusal(webAppId: String, permissions: List<String>, now: Long): RuntimePermissions.Answer? =
        permissions.firstNotNullOfOrNull { permission ->
            entries[key(webAppId, permission)]?.takeIf { it.first > now }?.second
        }

    /** Drops any remembered answer for [webAppId]. */
    fun clear(webAppId: String) {
        // The trailing "|" keeps app "a" from clearing the entries of app "ab".
        val prefix = "$webAppId|"
        entries.keys.filter { it.startsWith(prefix) }.forEach { entries.remove(it) }
    }

    private fun key(webAppId: String, permission: String) = "$webAppId|$permission"

    companion object {
        const val WINDOW_MS = 30_000L
    }
}
