package app.deft.bridge

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.InputStream
import java.net.InetAddress
import java.net.URI
import java.util.zip.GZIPInputStream

/**
 * net.fetch: validation and HTTP/1.1 framing for a GET (or HEAD) of one
 * https resource on behalf of a scriptlet.  The scriptlet supplies the
 * URL, never the socket.  Everything is bounded: URL length, header
 * count and line length, body size, redirects, timeout and rate.
 *
 * No android.* in here, so it runs on a plain JVM.
 */
object NetFetchSpec {

    /** The capability method asked for a resource. */
    const val METHOD = "net.fetch"

    /** Requests allowed per minute. */
    const val RATE_PER_MINUTE = 60

    const val MAX_URL = 2048
    const val MAX_REDIRECTS = 5
    const val MAX_BYTES = 2 * 1024 * 1024
    const val TIMEOUT_MS = 15_000L
    const val USER_AGENT = "Deft"

    /** The request headers a scriptlet may send: the conditional-fetch
     *  and content-negotiation set.  Anything else is refused rather
     *  than dropped. */
    val REQUEST_HEADERS: Set<String> =
        setOf("accept", "accept-language", "if-none-match", "if-modified-since",
            "cache-control", "user-agent")

    /** Response headers that are never passed on. */
    private val HIDDEN_RESPONSE: Set<String> = setOf("set-cookie", "set-cookie2")

    /** https://host[:port]/path?query as a Target; null means decline.
     *
     *  Empty or overlong input, whitespace or control characters, a
     *  scheme other than https, userinfo, a missing host or an
     *  out-of-range port all decline.  The fragment is dropped. */
    fun parseUrl(raw: String?): Target? {
        val url = raw?.trim() ?: return null
        if (url.isEmpty() || url.length > MAX_URL) return null
        if (url.any { it.isWhitespace() || it.code < 0x20 }) return null
        val uri = runCatching { URI(url) }.getOrNull() ?: return null
        if (!"https".equals(uri.scheme, ignoreCase = true)) return null
        if (uri.rawUserInfo != null) return null
        val host = uri.host?.lowercase() ?: return null
        if (host.isEmpty()) return null
        // URI gives -1 when no port is written.
        val port = if (uri.port == -1) 443 else uri.port
        if (port !in 1..65535) return null
        val path = uri.rawPath?.takeIf { it.isNotEmpty() } ?: "/"
        val query = uri.rawQuery?.let { "?$it" } ?: ""
        return Target(host, port, path + query)
    }

    /** A declared allowlist entry, normalized like Target.origin:
     *  trimmed, lowercased, and an explicit default :443 dropped. */
    private fun normalizeOrigin(origin: String): String {
        val o = origin.trim().lowercase()
        return if (o.endsWith(":443")) o.removeSuffix(":443") else o
    }

    /** When open, any origin is allowed; otherwise the target's origin
     *  must match one of the listed entries after normalization. */
    fun originAllowed(target: Target, listed: Collection<String>, open: Boolean): Boolean {
        if (open) return true
        // Only the origin is compared, so the path never affects the result.
        return listed.any { normalizeOrigin(it) == target.origin }
    }

    /** GET and HEAD only.  Missing or blank means GET; anything else
     *  is null. */
    fun method(raw: String?): String? = when (raw?.trim()?.uppercase()) {
        null, "", "GET" -> "GET"
        "HEAD" -> "HEAD"
        else -> null
    }

    /** text by default; text, base64 and json are accepted, anything
     *  else is null. */
    fun asMode(raw: String?): String? = when (raw) {
        // Unlike method, this match is case-sensitive, so "TEXT" is null.
        null -> "text"
        "text", "base64", "json" -> raw
        else -> null
    }

    sealed interface Headers {
        data class Ok(val values: Map<String, String>) : Headers
        data class Refused(val name: String) : Headers
    }

    /** Validate and lowercase request headers.  Names must be tokens
     *  from REQUEST_HEADERS; values are capped at 512 characters and
     *  must not contain CR, LF or NUL, so a header cannot smuggle a
     *  second request onto the socket. */
    fun headers(raw: Map<String, String>): Headers {
        val out = LinkedHashMap<String, String>()
        for ((rawName, rawValue) in raw) {
            val name = rawName.trim().lowercase()
            // The token check runs on the name's original case. Refused reports the name as the
            // scriptlet gave it.
            if (!TOKEN.matches(rawName.trim()) || name !in REQUEST_HEADERS) {
                return Headers.Refused(rawName)
            }
            // The length is measured before trimming.
            if (rawValue.length > 512 || rawValue.any { it == '\r' || it == '\n' || it == '\u0000' }) {
                return Headers.Refused(rawName)
            }
            out[name] = rawValue.trim()
        }
        return Headers.Ok(out)
    }

    private val TOKEN = Regex("^[A-Za-z0-9-]{1,40}$")

    fun isRedirect(status: Int): Boolean =
        status == 301 || status == 302 || status == 303 || status == 307 || status == 308

    /** The next hop, resolved against the current URL; it must pass
     *  parseUrl like any other target. */
    fun redirectTarget(from: Target, location: String?): Target? {
        val loc = location?.trim() ?: return null
        if (loc.isEmpty() || loc.length > MAX_URL) return null
        val base = runCatching { URI(from.url) }.getOrNull() ?: return null
        val next = runCatching { base.resolve(loc) }.getOrNull() ?: return null
        // Parsing again means a redirect to http, to a URL with userinfo, or to a bad port is
        // declined. Any fragment is dropped.
        return parseUrl(next.toString())
    }

    enum class Verdict { OK, EMPTY, REFUSED, NEEDS_LOCAL }

    /** Judge where a name resolved to.  Every address is judged, not
     *  just the first: one own or refused address refuses the whole
     *  set.  A LAN address needs allowLocal, otherwise NEEDS_LOCAL. */
    fun admit(
        addresses: List<InetAddress>,
        allowLocal: Boolean,
        own: Collection<InetAddress> = emptyList(),
    ): Verdict {
        if (addresses.isEmpty()) return Verdict.EMPTY
        var lan = false
        for (address in addresses) {
            // Checked before classification, so the device's own address is refused even when it
            // is an internet address.
            if (LanAddress.isOwn(address, own)) return Verdict.REFUSED
            when (LanAddress.classify(address)) {
                LanAddress.Class.INTERNET -> {}
                // There is no early return here, so a REFUSED address later in the list still
                // wins.
                LanAddress.Class.LAN -> lan = true
                LanAddress.Class.REFUSED -> return Verdict.REFUSED
            }
        }
        return if (lan && !allowLocal) Verdict.NEEDS_LOCAL else Verdict.OK
    }

    /** The HTTP/1.1 request bytes for one validated hop.  Connection:
     *  close lets the body be read until the socket closes when no
     *  other framing is given; gzip is offered as the only encoding. */
    fun requestBytes(target: Target, method: String, headers: Map<String, String>): ByteArray {
        val hostHeader = target.host + if (target.port == 443) "" else ":${target.port}"
        val lines = linkedMapOf(
            "accept" to "*/*",
            "user-agent" to USER_AGENT,
        )
        // Keys are lowercase, so a scriptlet's accept or user-agent replaces the default. Host,
        // Accept-Encoding and Connection are not in REQUEST_HEADERS, so they cannot be sent twice.
        lines.putAll(headers)
        val sb = StringBuilder()
        sb.append(method).append(' ').append(target.path).append(" HTTP/1.1\r\n")
        sb.append("Host: ").append(hostHeader).append("\r\n")
        for ((k, v) in lines) sb.append(k).append(": ").append(v).append("\r\n")
        sb.append("Accept-Encoding: gzip\r\n")
        sb.append("Connection: close\r\n\r\n")
        // ISO-8859-1 encoding turns any character above U+00FF into '?'.
        return sb.toString().toByteArray(Charsets.ISO_8859_1)
    }

    class Response(val status: Int, val headers: Map<String, String>, val body: ByteArray)

    class TooLarge : Exception("response is larger than $MAX_BYTES bytes")

    class Malformed(message: String) : Exception(message)

    private const val MAX_LINE = 8192
    private const val MAX_HEADERS = 100

    private fun readLine(input: InputStream): String? {
        val sb = StringBuilder()
        while (true) {
            val c = input.read()
            // EOF before any byte means the stream ended cleanly. EOF partway through a line is a
            // truncation.
            if (c < 0) return if (sb.isEmpty()) null else throw EOFException("truncated header")
            if (c == '\n'.code) return sb.toString()
            // A CR is dropped wherever it appears, so a line ending in a bare LF is also accepted.
            if (c != '\r'.code) sb.append(c.toChar())
            if (sb.length > MAX_LINE) throw Malformed("header line too long")
        }
    }

    private fun readHeaders(input: InputStream): Map<String, String> {
        val out = LinkedHashMap<String, String>()
        var count = 0
        while (true) {
            val line = readLine(input) ?: throw EOFException("truncated header")
            if (line.isEmpty()) return out
            // Counted before parsing, so lines skipped below still use up the limit of 100.
            if (++count > MAX_HEADERS) throw Malformed("too many headers")
            val colon = line.indexOf(':')
            if (colon <= 0) continue
            val name = line.substring(0, colon).trim().lowercase()
            if (name in HIDDEN_RESPONSE) continue
            val value = line.substring(colon + 1).trim()
            // A repeated header is joined, e.g. "Vary: a" then "Vary: b" gives "a, b".
            out.merge(name, value) { old, new -> "$old, $new" }
        }
    }

    private fun readExactly(input: InputStream, n: Int): ByteArray {
        val buf = ByteArray(n)
        var off = 0
        while (off < n) {
            val r = input.read(buf, off, n - off)
            if (r < 0) throw EOFException("truncated body")
            off += r
        }
        return buf
    }

    private fun readToEnd(input: InputStream, max: Int): ByteArray {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(8192)
        while (true) {
            val r = input.read(buf)
            if (r < 0) break
            // Checked before writing, so the total never exceeds max, and exactly max bytes is
            // accepted.
            if (out.size() + r > max) throw TooLarge()
            out.write(buf, 0, r)
        }
        return out.toByteArray()
    }

    private fun readChunked(input: InputStream, max: Int): ByteArray {
        val out = ByteArrayOutputStream()
        while (true) {
            val line = readLine(input) ?: throw EOFException("truncated body")
            // More than 16 hex digits overflows Long, so toLongOrNull gives null and this throws
            // Malformed. Chunk extensions after ';' are ignored.
            val size = line.substringBefore(';').trim().toLongOrNull(16)
                ?.takeIf { it >= 0 } ?: throw Malformed("bad chunk size")
            if (size == 0L) {
                // Trailers are read up to the blank line, under the same line and count limits as
                // headers.
                readHeaders(input) // trailers, discarded
                return out.toByteArray()
            }
            // Checked before reading, on a Long, so a huge size such as "ffffffff" (4294967295) is
            // refused before it can overflow toInt. Past this check the size is at most max.
            if (out.size() + size > max) throw TooLarge()
            out.write(readExactly(input, size.toInt()))
            // The CRLF after the chunk data is consumed but its content is not checked.
            readLine(input) // CRLF after chunk data
        }
    }

    private fun gunzip(raw: ByteArray, max: Int): ByteArray {
        // An empty body with gzip encoding (such as Content-Length: 0) is returned as is, because
        // GZIPInputStream would fail on the missing gzip header.
        if (raw.isEmpty()) return raw
        // The decompressed size is bounded by max again, so neither the wire body nor the inflated
        // body can exceed maxBody.
        return GZIPInputStream(ByteArrayInputStream(raw)).use { readToEnd(it, max) }
    }

    /** Read one HTTP/1.1 response.  1xx interim responses other than
     *  101 are skipped; HEAD, 1xx and 204/304 carry no body; chunked,
     *  gunzip, content-length and read-until-close all resolve here,
     *  each bounded by maxBody. */
    fun readResponse(input: InputStream, head: Boolean, maxBody: Int = MAX_BYTES): Response {
        while (true) {
            val statusLine = readLine(input) ?: throw Malformed("no response")
            // A limit of 3 keeps a reason phrase that contains spaces in a single part.
            val parts = statusLine.split(' ', limit = 3)
            if (parts.size < 2 || !parts[0].startsWith("HTTP/")) throw Malformed("bad status line")
            val status = parts[1].toIntOrNull() ?: throw Malformed("bad status line")
            val headers = readHeaders(input)
            // 101 is not skipped. It falls through to the no-body branch and is returned as the
            // final response.
            if (status in 100..199 && status != 101) continue // interim
            val body = when {
                // This return leaves readResponse directly, not just the when.
                head || status == 204 || status == 304 || status in 100..199 ->
                    return Response(status, headers, ByteArray(0))
                else -> {
                    val te = headers["transfer-encoding"]?.lowercase().orEmpty()
                    val raw = when {
                        "chunked" in te -> readChunked(input, maxBody)
                        headers["content-length"] != null -> {
                            val n = headers["content-length"]!!.trim().toLongOrNull()
                                ?.takeIf { it >= 0 } ?: throw Malformed("bad content-length")
                            // After this check n is at most maxBody, so toInt cannot truncate.
                            if (n > maxBody) throw TooLarge()
                            readExactly(input, n.toInt())
                        }
                        else -> readToEnd(input, maxBody)
                    }
                    val encoding = headers["content-encoding"]?.trim()?.lowercase()
                    if (encoding == "gzip") gunzip(raw, maxBody) else raw
                }
            }
            return Response(status, headers, body)
        }
    }

    data class Target(val host: String, val port: Int, val path: String) {
        val origin: String get() = "https://$host" + if (port == 443) "" else ":$port"
        val url: String get() = origin + path
    }
}
