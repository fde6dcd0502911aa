package app.deft.bridge.modules

import android.os.SystemClock
import app.deft.bridge.BridgeOutcome
import app.deft.bridge.NetFetchSpec
import app.deft.bridge.NetSpec
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull

/**
 * The Android half of net.fetch. All the decisions (URL shape, header allowlists, address verdicts, the
 * response parser) live in `NetFetchSpec`; this file only opens the socket.
 *
 * It connects to the address it resolved and checked rather than letting the HTTP stack resolve the host
 * again: the address that was checked must be the address that is dialled. HttpsURLConnection is used only
 * for its default hostname verifier.
 *
 * Each hop gets a fresh allowlist consultation. A redirect can bounce to any origin, and an allowlist
 * that only looked once would be decorative.
 */
object NetFetchClient {

    /** At most four fetches run at once; the rest wait for a permit. */
    private val slots = Semaphore(4)

    class Args(
        val target: NetFetchSpec.Target,
        val method: String,
        val mode: String,
        val headers: Map<String, String>,
    )

    fun parse(args: JsonObject): Parsed {
        val target = NetFetchSpec.parseUrl((args["url"] as? JsonPrimitive)?.contentOrNull)
            ?: return Parsed.Bad("url must be an https URL without a user name")
        val method = NetFetchSpec.method((args["method"] as? JsonPrimitive)?.contentOrNull)
            ?: return Parsed.Bad("method must be GET or HEAD")
        val mode = NetFetchSpec.asMode((args["as"] as? JsonPrimitive)?.contentOrNull)
            ?: return Parsed.Bad("as must be text, json or base64")

        val raw = linkedMapOf<String, String>()
        val given = args["headers"]
        if (given != null) {
            if (given !is JsonObject) return Parsed.Bad("headers must be an object")
            // forEach is inline, so the return inside it ends parse at the first value that is not
            // a string.
            given.forEach { (name, value) ->
                raw[name] = (value as? JsonPrimitive)?.contentOrNull
                    ?: return Parsed.Bad("header values must be strings")
            }
        }
        return when (val headers = NetFetchSpec.headers(raw)) {
            is NetFetchSpec.Headers.Ok -> Parsed.Ok(Args(target, method, mode, headers.values))
            is NetFetchSpec.Headers.Refused -> Parsed.Bad(
                "header ${headers.name.take(40)} is not allowed " +
                    "(allowed: ${NetFetchSpec.REQUEST_HEADERS.joinToString()})",
            )
        }
    }

    sealed interface Parsed {
        data class Ok(val args: Args) : Parsed
        data class Bad(val message: String) : Parsed
    }

    suspend fun fetch(
        first: NetFetchSpec.Target,
        method: String,
        mode: String,
        headers: Map<String, String>,
        listed: Collection<String>,
        open: Boolean,
        local: Boolean,
    ): BridgeOutcome = slots.withPermit {
        var target = first
        // One deadline for the whole call, set before the loop, so redirects share the same 15
        // seconds rather than each getting their own.
        val deadline = SystemClock.elapsedRealtime() + 15_000L
        var redirects = 0
        while (true) {
            // Checked at the top of every pass, so the first target and every redirect target go
            // through the same allowlist.
            if (!NetFetchSpec.originAllowed(target, listed, open)) {
                return BridgeOutcome.Err(
                    "not_granted",
                    "${target.origin} is not an allowed network origin for this app",
                )
            }
            // One socket open per hop, and each hop walks its own addresses: a redirect must never
            // inherit the previous host's verdict.
            val outcome = withContext(Dispatchers.IO) {
                fetchOnce(target, method, headers, local, deadline)
            }
            when (outcome) {
                is Hop.Failed -> return outcome.err
                is Hop.Done -> {
                    val response = outcome.response
                    // Any status that is not a redirect, including 4xx and 5xx, comes back as Ok
                    // with its status.
                    if (!NetFetchSpec.isRedirect(response.status)) return body(response, mode, target)
                    val next = NetFetchSpec.redirectTarget(target, response.headers["location"])
                        ?: return BridgeOutcome.Err("network_error", "Bad redirect")
                    redirects++
                    if (redirects > 5) {
                        return BridgeOutcome.Err("network_error", "More than 5 redirects")
                    }
                    target = next
                }
            }
        }
        // Every pass returns or loops, so this line is never reached; it gives the block its type.
        @Suppress("UNREACHABLE_CODE")
        error("unreachable")
    }

    private sealed interface Hop {
        data class Done(val response: NetFetchSpec.Response) : Hop
        data class Failed(val err: BridgeOutcome.Err) : Hop
    }

    /**
     * One request to one host. All resolved addresses are checked first, then tried in order; the first
     * that connects is used, so the address that was checked is the one that is dialled.
     */
    private fun fetchOnce(
        target: NetFetchSpec.Target,
        method: String,
        headers: Map<String, String>,
        allowLocal: Boolean,
        deadline: Long,
    ): Hop {
        // A lookup that throws becomes an empty list, which admit reports as EMPTY ("Could not
        // find").
        val resolved = runCatching { InetAddress.getAllByName(target.host).toList() }.getOrDefault(emptyList())
        when (NetFetchSpec.admit(resolved, allowLocal, ownAddresses())) {
            NetFetchSpec.Verdict.REFUSED ->
                return Hop.Failed(
                    BridgeOutcome.Err(
                        "invalid_args",
                        "That address is not allowed (this phone, loopback, multicast or unspecified)",
                    ),
                )
            NetFetchSpec.Verdict.NEEDS_LOCAL ->
                return Hop.Failed(
                    BridgeOutcome.Err(
                        "not_granted",
                        "Addresses on your own network need Devices on your network (net.local)",
                    ),
                )
            NetFetchSpec.Verdict.EMPTY ->
                return Hop.Failed(BridgeOutcome.Err("network_error", "Could not find ${target.host}"))
            NetFetchSpec.Verdict.OK -> Unit
        }

        val socket = resolved.firstNotNullOfOrNull { address ->
            val time = remaining(deadline)
            // Checked before each attempt because a connect timeout of zero would block with no
            // limit. The lambda is inline, so this return leaves fetchOnce.
            if (time <= 0) return Hop.Failed(BridgeOutcome.Err("network_error", "Timed out"))
            val candidate = Socket()
            try {
                // Each address gets at most 8 seconds, so one silent address cannot eat the whole
                // budget. With 15 seconds left, a first attempt that stalls for 8 leaves up to 7
                // for the next.
                candidate.connect(InetSocketAddress(address, target.port), time.coerceAtMost(8_000L).toInt())
                candidate
            } catch (e: Exception) {
                runCatching { candidate.close() }
                null
            }
        } ?: return Hop.Failed(BridgeOutcome.Err("network_error", "Could not connect to ${target.host}"))

        var tls: SSLSocket? = null
        try {
            tls = (SSLSocketFactory.getDefault() as SSLSocketFactory)
                .createSocket(socket, target.host, target.port, true) as SSLSocket
            // Clamped to at least 1 ms because a zero soTimeout means no timeout at all. This one
            // covers the handshake; DeadlineInput re-arms it for the reads.
            tls.soTimeout = remaining(deadline).coerceAtLeast(1L).toInt()
            tls.startHandshake()
            // Prove the certificate belongs to the host name that was asked for.
            if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(target.host, tls.session)) {
                return Hop.Failed(BridgeOutcome.Err("network_error", "Certificate does not match ${target.host}"))
            }
            tls.outputStream.apply {
                write(NetFetchSpec.requestBytes(target, method, headers))
                flush()
            }
            // For HEAD the parser is told not to expect a body.
            val response = NetFetchSpec.readResponse(DeadlineInput(tls, deadline), method == "HEAD")
            return Hop.Done(response)
        } catch (_: NetFetchSpec.TooLarge) {
            return Hop.Failed(BridgeOutcome.Err("network_error", "Response is larger than 2 MB"))
        } catch (_: NetFetchSpec.Malformed) {
            return Hop.Failed(BridgeOutcome.Err("network_error", "Bad response"))
        } catch (_: SocketTimeoutException) {
            return Hop.Failed(BridgeOutcome.Err("network_error", "Timed out"))
        } catch (_: Exception) {
            return Hop.Failed(BridgeOutcome.Err("network_error", "Request failed"))
        } finally {
            // Runs on every path out of the try, including the certificate mismatch return.
            runCatching { tls?.close() }
            runCatching { socket.close() }
        }
    }

    private fun remaining(deadline: Long): Long = deadline - SystemClock.elapsedRealtime()

    /**
     * Re-arms the socket timeout before each read, so the deadline covers the whole response rather than
     * restarting on every read.
     */
    private class DeadlineInput(private val socket: Socket, private val deadline: Long) : InputStream() {
        private val inner = socket.getInputStream()

        private fun arm() {
            val left = deadline - SystemClock.elapsedRealtime()
            // A timeout of zero would mean wait forever, so an expired deadline has to throw here
            // rather than arm the socket with zero or less.
            if (left <= 0) throw SocketTimeoutException("deadline")
            socket.soTimeout = left.toInt()
        }

        override fun read(): Int {
            arm()
            return inner.read()
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            arm()
            return inner.read(b, off, len)
        }
    }

    private fun body(response: NetFetchSpec.Response, mode: String, target: NetFetchSpec.Target): BridgeOutcome {
        val value: JsonElement = when (mode) {
            "base64" -> JsonPrimitive(NetSpec.encode(response.body))
            "json" -> {
                // An empty body in json mode is reported as null rather than as a parse failure.
                if (response.body.isEmpty()) {
                    JsonNull
                } else {
                    // A body requested as json that does not parse is reported as an error.
                    val text = decode(response.body, response.headers["content-type"])
                    runCatching { Json.parseToJsonElement(text) }.getOrNull()
                        ?: return BridgeOutcome.Err("unsupported", "The response is not valid JSON")
                }
            }
            else -> JsonPrimitive(decode(response.body, response.headers["content-type"]))
        }
        return BridgeOutcome.Ok(
            buildJsonObject {
                put("status", JsonPrimitive(response.status))
                put("url", JsonPrimitive(target.url))
                put("headers", buildJsonObject { response.headers.forEach { (k, v) -> put(k, JsonPrimitive(v)) } })
                put("body", value)
            },
            "host=${target.host} status=${response.status} bytes=${response.body.size}",
        )
    }

    private fun decode(bytes: ByteArray, contentType: String?): String {
        // For "text/html; charset=\"ISO-8859-1\"" this yields ISO-8859-1. With no charset
        // parameter it is null and UTF-8 is used.
        val name = contentType?.substringAfter("charset=", "")?.substringBefore(';')?.trim()?.trim('"')
            ?.takeIf { it.isNotEmpty() }
        // A charset name that is unknown or unsupported also falls back to UTF-8.
        val charset = runCatching { Charset.forName(name ?: "UTF-8") }.getOrDefault(Charsets.UTF_8)
        // Bytes that are invalid in the chosen charset become replacement characters instead of
        // failing the fetch.
        return charset.newDecoder()
            .onMalformedInput(CodingErrorAction.REPLACE)
            .onUnmappableCharacter(CodingErrorAction.REPLACE)
            .decode(ByteBuffer.wrap(bytes))
            .toString()
    }
}
