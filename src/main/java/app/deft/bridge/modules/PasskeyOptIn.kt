package app.deft.bridge.modules

import app.deft.bridge.PasskeyPolicy
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fetches and validates a domain's passkey opt-in list for the passkey bridge.
 *
 * Fail CLOSED: any problem (bad response, redirect, too large, bad shape, network) yields
 * [Result.Failed]. Successful reads are cached per RP id for a day; the fetch is time-boxed so a
 * slow domain can't wedge the bridge.
 */
internal object PasskeyOptIn {

    private val cache = ConcurrentHashMap<String, Entry>()

    private class Entry(val origins: Set<String>, val fetchedAt: Long)

    sealed interface Result {
        data class Read(val origins: Set<String>) : Result
        data class Failed(val reason: String) : Result
    }

    /** Reads `rpId`'s opt-in list, using the cached copy while it is under a day old and names
     *  `originId`; otherwise fetches it again and caches it only on success. */
    suspend fun allows(rpId: String, originId: String, now: Long = System.currentTimeMillis()): Result {
        // A cached list is used only while under a day old (86_400_000 ms) and only if it names
        // originId. Otherwise the list is fetched again, so an origin newly added to it is picked
        // up without waiting out the day.
        cache[rpId]?.let { cached ->
            if (now - cached.fetchedAt < 86_400_000L && originId in cached.origins) {
                return Result.Read(cached.origins)
            }
        }
        val result = fetch(rpId)
        // A failed refetch drops the old entry, so a stale list is not served after the domain
        // stops answering.
        if (result is Result.Read) cache[rpId] = Entry(result.origins, now) else cache.remove(rpId)
        return result
    }

    private suspend fun fetch(rpId: String): Result = withContext(Dispatchers.IO) {
        val url = URL(PasskeyPolicy.optInUrl(rpId))
        // Only an HTTPS connection is accepted.
        val c = url.openConnection() as? HttpsURLConnection ?: return@withContext Result.Failed("not https")
        try {
            // Redirects are not followed: fail closed on them instead.
            c.instanceFollowRedirects = false
            c.useCaches = false                       // the 24h cache is our own, not HttpURLConnection's
            c.connectTimeout = 10_000
            c.readTimeout = 10_000
            c.setRequestProperty("Accept", "application/json")
            val code = c.responseCode
            // Status, type and declared length are vetted before any body is read.
            // contentLengthLong is -1 when the length is unknown, so the read cap still applies.
            PasskeyPolicy.responseProblem(code, c.contentType, c.contentLengthLong)?.let {
                return@withContext Result.Failed(it)
            }
            val body = readCapped(c) ?: return@withContext Result.Failed("the website's list is too large")
            val origins = PasskeyPolicy.parseOptIn(body)
                ?: return@withContext Result.Failed("the website's list is not {passkeys: {origins: [...]}}")
            Result.Read(origins)
        } catch (_: IOException) {
            Result.Failed("could not reach the website")
        } finally {
            c.disconnect()
        }
    }

    /** Read the body as UTF-8 but abort once it grows past 64 KiB (memory guard). Null on overflow. */
    fun readCapped(c: HttpURLConnection): String? {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(8192)
        c.inputStream.use { input ->
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                out.write(buf, 0, n)
                // Checked after each write: exactly 65536 bytes pass, and the buffer may reach
                // 65536 + 8191 bytes before the abort.
                if (out.size() > 65536) return null
            }
        }
        return out.toString(Charsets.UTF_8.name())
    }
}
