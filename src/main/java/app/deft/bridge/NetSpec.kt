package app.deft.bridge

import java.net.InetAddress
import java.util.Base64
import java.util.Locale
import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Validation for the LAN/mDNS capabilities: hosts, ports, timeouts, service
 * types, send payloads, and the admission policy over resolved peers.
 * Own-interface addresses and addresses that [LanAddress] classifies as
 * refused are never admitted; public Internet peers additionally need the
 * caller's Internet allowance.
 */
object NetSpec {
    /** Max sockets per web app. */
    const val MAX_SOCKETS_PER_APP = 8

    /** Outcome of [admit]. */
    enum class Verdict {
        /** Every address is admissible. */
        OK,

        /** There were no addresses to check. */
        EMPTY,

        /** An address is one of our own or classified as refused. */
        REFUSED,

        /** A public Internet address without the Internet allowance. */
        NEEDS_INTERNET,
    }

    /**
     * Admission for a set of resolved addresses. Every address must pass:
     * any own or refused address refuses the whole set, and public ones
     * need [allowInternet].
     */
    fun admit(
        addresses: List<InetAddress>,
        allowInternet: Boolean,
        own: Collection<InetAddress> = emptyList(),
    ): Verdict {
        // An empty list is reported separately; otherwise the loop below would pass nothing and
        // return OK.
        if (addresses.isEmpty()) return Verdict.EMPTY
        var public = false
        for (a in addresses) {
            // The own-interface check runs before classification, so even a LAN address of this
            // device is refused.
            if (LanAddress.isOwn(a, own)) return Verdict.REFUSED
            when (LanAddress.classify(a)) {
                LanAddress.Class.REFUSED -> return Verdict.REFUSED
                LanAddress.Class.INTERNET -> public = true
                LanAddress.Class.LAN -> {}
            }
        }
        // Public addresses are judged only after the whole list, so a refused address anywhere
        // wins over NEEDS_INTERNET.
        return if (public && !allowInternet) Verdict.NEEDS_INTERNET else Verdict.OK
    }

    /** Letters, digits, dot/dash/underscore/colon/percent, up to 253 chars. */
    private val HOST_RX = Regex("""^[A-Za-z0-9._:%-]{1,253}$""")
    fun host(raw: String?): String? = raw?.trim()?.takeIf { it.matches(HOST_RX) }

    /**
     * Port 0 and anything above 65535 give null, as does text that is not an integer.
     */
    fun port(raw: String?): Int? = raw?.trim()?.toIntOrNull()?.takeIf { it in 1..65535 }

    const val MIN_UDP_LISTEN_PORT = 1024

    /** Only unprivileged ports may be listened on. */
    fun udpListenPort(raw: String?): Int? = port(raw)?.takeIf { it >= MIN_UDP_LISTEN_PORT }

    const val DEFAULT_TIMEOUT_MS = 10_000
    const val MAX_TIMEOUT_MS = 30_000

    fun timeoutMs(raw: String?): Int? {
        // An absent value means the default. A present value that is unparseable or out of range
        // gives null, for example "0" or "45000".
        if (raw == null) return DEFAULT_TIMEOUT_MS
        return raw.trim().toIntOrNull()?.takeIf { it in 1..MAX_TIMEOUT_MS }
    }

    /**
     * `_service._tcp` / `_service._udp`, optional trailing dot. Returns the
     * lowercased form with a trailing dot, or null.
     */
    private val SERVICE_TYPE_RX = Regex("""^_[a-z0-9-]{1,15}\._(tcp|udp)\.?$""", RegexOption.IGNORE_CASE)
    fun serviceType(raw: String?): String? {
        val t = raw?.trim() ?: return null
        if (!t.matches(SERVICE_TYPE_RX)) return null
        // For example, "_HTTP._TCP" becomes "_http._tcp." and "_ipp._udp." stays as is.
        return if (t.endsWith('.')) t.lowercase() else "${t.lowercase()}."
    }

    const val MAX_SEND_BYTES = 64 * 1024

    /**
     * base64 payload, decoded with the MIME decoder; null when it does not
     * decode, is empty, or exceeds [MAX_SEND_BYTES].
     */
    fun decodeSend(base64: String?): ByteArray? {
        if (base64.isNullOrEmpty()) return null
        // The MIME decoder skips characters outside the base64 alphabet, such as line breaks.
        // Malformed input throws, which is caught and turned into null.
        val bytes = runCatching { Base64.getMimeDecoder().decode(base64) }.getOrNull() ?: return null
        // Input with no base64 characters decodes to zero bytes and is rejected here.
        if (bytes.isEmpty() || bytes.size > MAX_SEND_BYTES) return null
        return bytes
    }

    fun encode(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)
}
