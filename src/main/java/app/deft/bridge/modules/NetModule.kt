/*
 * Lets a web app find services on the local network, resolve them and use TCP and UDP sockets,
 * with each request routed by method name through invoke. Handlers check their arguments with
 * NetSpec, look a host name up once and pass those exact addresses to NetSpec.admit before
 * connecting or sending. Open sockets are kept in handles under generated ids, each owned by one
 * webAppId, with at most eight per app. Each socket gets a reader coroutine on scope that emits
 * net.data; when the reader ends, dropAndNotify removes the handle and emits net.closed. Each app
 * has at most one discovery, which holds a multicast lock until it stops. releaseApp and shutdown
 * tear this state down, and shutdown also cancels scope.
 */
package app.deft.bridge.modules

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import app.deft.bridge.BridgeModule
import app.deft.bridge.BridgeOutcome
import app.deft.bridge.BridgeRequest
import app.deft.bridge.BridgeService
import app.deft.bridge.HostSurfaces
import app.deft.bridge.NetSpec
import app.deft.bridge.jsonArg
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.resume
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * Lets a web app discover services on the local network and open TCP and UDP sockets.
 *
 * Every address is checked here before anything connects, and every received packet's
 * sender is checked before it is passed on.
 */
class NetModule(internal val service: BridgeService) : BridgeModule {

    /**
     * The surface check runs before any argument check, so an app that is not on screen gets this
     * error even for a request whose arguments are invalid.
     */
    override suspend fun invoke(request: BridgeRequest): BridgeOutcome {
        // Closing a socket and stopping discovery also work when the app is not on screen.
        if (request.method != "net.close" &&
            request.method != "net.discoverStop" &&
            HostSurfaces.forRequest(request) == null
        ) {
            return BridgeOutcome.Err("unsupported", "The app is not on screen (open it, or show it in the agent's Preview)")
        }
        // Any other method name reaches the else branch and is reported as unsupported, with the
        // method name as the message.
        return when (request.method) {
            "net.discover" -> discover(request)
            "net.resolve" -> resolve(request)
            "net.discoverStop" -> {
                // stopDiscovery does nothing when no discovery is live, so net.discoverStop always
                // returns Ok.
                stopDiscovery(request.webAppId)
                BridgeOutcome.Ok()
            }
            "net.tcpConnect" -> tcpConnect(request)
            "net.tcpSend" -> tcpSend(request)
            "net.udpSend" -> udpSend(request)
            "net.udpListen" -> udpListen(request)
            "net.close" -> close(request)
            else -> BridgeOutcome.Err("unsupported", request.method)
        }
    }

    // ── Discovery ──────────────────────────────────────────────────────────

    /** A live discovery. The lock holds Wi-Fi multicast on while it runs. */
    internal class Discovery(
        val listener: NsdManager.DiscoveryListener,
        val lock: WifiManager.MulticastLock?,
    )

    /**
     * Keyed by webAppId, so each app has at most one live discovery at a time.
     */
    internal val discoveries = ConcurrentHashMap<String, Discovery>()

    private suspend fun discover(req: BridgeRequest): BridgeOutcome {
        val type = NetSpec.serviceType(jsonArg(req.args, "type"))
            ?: return BridgeOutcome.Err("invalid_args", "type must look like _http._tcp")
        val manager = nsdManager()
            ?: return BridgeOutcome.Err("unsupported", "Network discovery is not available")
        val webAppId = req.webAppId

        /**
         * The previous discovery is stopped first, so its listener and multicast lock are released
         * before the map entry is overwritten.
         */
        stopDiscovery(webAppId)

        /**
         * Events report the type without trailing dots, so "_http._tcp." is sent as "_http._tcp".
         */
        val typeName = type.trimEnd('.')
        // Completed with an empty string once discovery runs, or with the reason it failed.
        val startError = CompletableDeferred<String>()
        /**
         * complete only takes effect the first time, so whichever of started or failed arrives
         * first decides the result, and any later callback is ignored.
         */
        val listener = object : NsdManager.DiscoveryListener {
            override fun onStartDiscoveryFailed(serviceType: String, error: Int) {
                startError.complete("Discovery could not start (error $error)")
            }

            override fun onStopDiscoveryFailed(serviceType: String, error: Int) = Unit

            override fun onDiscoveryStarted(serviceType: String) {
                startError.complete("")
            }

            override fun onDiscoveryStopped(serviceType: String) = Unit

            override fun onServiceFound(info: NsdServiceInfo) {
                // Found and lost services only carry name and type; the web app calls net.resolve
                // to get host and port.
                emitIfLive(webAppId, "net.found", namePayload(info.serviceName, typeName))
            }

            override fun onServiceLost(info: NsdServiceInfo) {
                emitIfLive(webAppId, "net.lost", namePayload(info.serviceName, typeName))
            }
        }

        // A multicast lock is taken while discovery runs. If one cannot be taken,
        // discovery still starts.
        val lock = multicastLock()
        runCatching {
            // With reference counting off, the single release in releaseLock undoes the lock no
            // matter how often it was acquired.
            lock?.setReferenceCounted(false)
            lock?.acquire()
        }

        /**
         * The entry is stored before discoverServices is called, so stopDiscovery can find it when
         * the start fails or times out.
         */
        discoveries[webAppId] = Discovery(listener, lock)
        /**
         * If discoverServices throws, the entry is removed and the lock released directly, without
         * calling stopServiceDiscovery.
         */
        runCatching { manager.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, listener) }
            .onFailure {
                discoveries.remove(webAppId)?.let { releaseLock(it.lock) }
                return BridgeOutcome.Err("unsupported", "Discovery could not start")
            }

        /**
         * Waits up to 5 seconds for the first callback. A timeout yields a non-empty message, so a
         * timeout and a reported failure both take the branch below.
         */
        val error = withTimeoutOrNull(DISCOVERY_START_TIMEOUT_MS) { startError.await() }
            ?: "Discovery did not start in time"
        if (error.isNotEmpty()) {
            // Unregisters the listener and releases the lock; an exception from stopping a
            // listener that never started is absorbed inside stopDiscovery.
            stopDiscovery(webAppId)
            return BridgeOutcome.Err("unsupported", error)
        }
        return BridgeOutcome.Ok()
    }

    // ── Resolve ────────────────────────────────────────────────────────────

    private suspend fun resolve(req: BridgeRequest): BridgeOutcome {
        // 63 is the longest DNS label, and names that are blank or longer are refused before any
        // NSD call.
        val name = jsonArg(req.args, "name")?.takeIf { it.isNotBlank() && it.length <= 63 }
            ?: return BridgeOutcome.Err("invalid_args", "name required")
        val type = NetSpec.serviceType(jsonArg(req.args, "type"))
            ?: return BridgeOutcome.Err("invalid_args", "type must look like _http._tcp")
        val manager = nsdManager()
            ?: return BridgeOutcome.Err("unsupported", "Network discovery is not available")

        // Null covers both a failed resolve and one that did not finish within 10 seconds, and
        // both give the same error.
        val resolved = resolveService(manager, name, type)
            ?: return BridgeOutcome.Err("unsupported", "Could not find $name")

        @Suppress("DEPRECATION")
        val host = resolved.host
            ?: return BridgeOutcome.Err("unsupported", "Could not find $name")
        // The resolved address is checked without the Internet allowance, so a service that
        // advertises an address outside the local network is refused even for an app that may open
        // Internet sockets.
        if (NetSpec.admit(listOf(host), allowInternet = false) != NetSpec.Verdict.OK) {
            return BridgeOutcome.Err("unsupported", "$name is not on your network")
        }

        @Suppress("DEPRECATION")
        val txt = buildJsonObject {
            // A TXT key with a null value becomes an empty string. Other values are decoded as
            // UTF-8, so bytes that are not valid UTF-8 are replaced.
            resolved.attributes.forEach { (key, value) ->
                val text = if (value != null) String(value, Charsets.UTF_8) else ""
                put(key, JsonPrimitive(text))
            }
        }
        return BridgeOutcome.Ok(
            buildJsonObject {
                // hostAddress is the numeric form, so the web app can pass it straight to
                // net.tcpConnect.
                put("host", JsonPrimitive(host.hostAddress))
                put("port", JsonPrimitive(resolved.port))
                put("txt", txt)
            },
        )
    }

    /** NSD refuses a second resolve in flight, so resolves run one at a time. */
    private suspend fun resolveService(
        manager: NsdManager,
        name: String,
        type: String,
    ): NsdServiceInfo? = resolveLock.withLock {
        // The timeout runs inside the mutex, so a resolve that never answers holds the lock for at
        // most 10 seconds.
        withTimeoutOrNull(RESOLVE_TIMEOUT_MS) {
            @Suppress("DEPRECATION")
            suspendCancellableCoroutine<NsdServiceInfo?> { cont ->
                val listener = object : NsdManager.ResolveListener {
                    override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                        // A failed resolve resumes with null instead of throwing, so the caller
                        // handles failure and timeout alike.
                        cont.resume(null)
                    }

                    override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                        cont.resume(serviceInfo)
                    }
                }
                val info = NsdServiceInfo().apply {
                    serviceName = name
                    serviceType = type
                }
                manager.resolveService(info, listener)
            }
        }
    }

    /**
     * One mutex is shared by all apps, so a resolve from one app waits for any other app's resolve
     * in flight.
     */
    private val resolveLock = Mutex()

    private fun stopDiscovery(webAppId: String) {
        val discovery = discoveries.remove(webAppId) ?: return
        // Any exception from stopServiceDiscovery is absorbed, so the lock is still released when
        // the listener was not registered.
        runCatching { nsdManager()?.stopServiceDiscovery(discovery.listener) }
        releaseLock(discovery.lock)
    }

    internal fun releaseLock(lock: WifiManager.MulticastLock?) {
        runCatching {
            // Null and unheld locks are skipped and failures are absorbed, so this can be called
            // for any Discovery, including one whose lock was never acquired.
            if (lock != null && lock.isHeld) lock.release()
        }
    }

    /**
     * Null when Wi-Fi is unavailable or creating the lock throws; discover then runs without a
     * lock.
     */
    private fun multicastLock(): WifiManager.MulticastLock? = runCatching {
        val wifi = service.applicationContext.getSystemService(WifiManager::class.java)
        wifi?.createMulticastLock("freedom-nsd")
    }.getOrNull()

    /**
     * Null makes discover and resolve report that discovery is not available.
     */
    private fun nsdManager(): NsdManager? = service.getSystemService(NsdManager::class.java)

    internal fun namePayload(name: String, type: String): String = buildJsonObject {
        put("name", JsonPrimitive(name))
        put("type", JsonPrimitive(type))
    }.toString()

    // ── TCP ────────────────────────────────────────────────────────────────

    private suspend fun tcpConnect(req: BridgeRequest): BridgeOutcome {
        val webAppId = req.webAppId
        val host = NetSpec.host(jsonArg(req.args, "host"))
            ?: return BridgeOutcome.Err("invalid_args", "host is not valid")
        val port = NetSpec.port(jsonArg(req.args, "port"))
            ?: return BridgeOutcome.Err("invalid_args", "port must be 1 to 65535")
        val timeout = NetSpec.timeoutMs(jsonArg(req.args, "timeoutMs"))
            ?: return BridgeOutcome.Err("invalid_args", "timeoutMs must be 1 to 30000")
        // This early check spares a capped app the lookup and connect. The count can change while
        // those run, so it is checked again under registerLock.
        if (countFor(webAppId) >= 8) return tooManySockets()

        // The whole list of looked-up addresses is checked, and connectFirst gets that same list.
        val addresses = lookup(host) ?: return BridgeOutcome.Err("unsupported", "Could not find $host")
        checkAddresses(webAppId, addresses)?.let { return it }

        // No new lookup here: the addresses that were checked are the ones connected to.
        val socket = withContext(Dispatchers.IO) {
            connectFirst(addresses, port, timeout)
        } ?: return BridgeOutcome.Err("unsupported", "Could not connect to $host:$port")

        // All apps share one counter, so ids are unique across apps, and ownHandle still checks
        // the owner.
        val id = newId()
        val handle = Handle(webAppId, id, tcp = socket, udp = null)

        // Two calls can observe the count under the limit at once when both wait out a
        // connect. The check below is the one that counts.
        synchronized(registerLock) {
            if (countFor(webAppId) >= 8) {
                runCatching { socket.close() }
                return tooManySockets()
            }
            // The handle is registered before the reader starts, so a reader that ends at once
            // still finds it to remove and report.
            handles[id] = handle
        }

        startTcpReader(handle, socket)
        return BridgeOutcome.Ok(socketIdJson(id))
    }

    private fun startTcpReader(handle: Handle, socket: Socket) {
        scope.launch {
            // One 64 KiB buffer is reused for every read, and each event gets a copy of only the
            // bytes read; a read of 100 bytes sends copyOf(100).
            val buffer = ByteArray(65536)
            try {
                val input = socket.getInputStream()
                // The sink is checked only between reads, so a reader whose app lost its sink ends
                // after its next read returns or fails.
                while (service.hasSink(handle.webAppId)) {
                    val read = input.read(buffer, 0, buffer.size)
                    // A negative count means the peer closed its end.
                    if (read < 0) break
                    if (read == 0) continue
                    service.emit(handle.webAppId, "net.data", dataPayload(handle.id, buffer.copyOf(read), null, null))
                }
            } catch (_: Exception) {
                // Closed from either end.
            } finally {
                // Runs on every exit: peer close, read error, a lost sink, or a close from
                // net.close. In the last case the handle is already removed, so no net.closed is
                // emitted.
                dropAndNotify(handle)
            }
        }
    }

    private suspend fun tcpSend(req: BridgeRequest): BridgeOutcome {
        // An id owned by another app gives null, so it is reported as an unknown socket.
        val handle = ownHandle(req) ?: return unknownSocket()
        // A UDP handle has no TCP socket, so sending TCP data on it is also reported as an unknown
        // socket.
        val socket = handle.tcp ?: return unknownSocket()
        val bytes = NetSpec.decodeSend(jsonArg(req.args, "base64"))
            ?: return BridgeOutcome.Err("invalid_args", "base64 must be at most 64 KiB")
        return withContext(Dispatchers.IO) {
            try {
                socket.getOutputStream().write(bytes)
                socket.getOutputStream().flush()
                BridgeOutcome.Ok()
            } catch (e: Exception) {
                // A failed write removes the handle and emits net.closed; the reader's later
                // dropAndNotify then finds nothing to do.
                dropAndNotify(handle)
                BridgeOutcome.Err("unknown", e.message ?: "Send failed")
            }
        }
    }

    // ── UDP ────────────────────────────────────────────────────────────────

    private suspend fun udpSend(req: BridgeRequest): BridgeOutcome {
        val webAppId = req.webAppId
        val host = NetSpec.host(jsonArg(req.args, "host"))
            ?: return BridgeOutcome.Err("invalid_args", "host is not valid")
        val port = NetSpec.port(jsonArg(req.args, "port"))
            ?: return BridgeOutcome.Err("invalid_args", "port must be 1 to 65535")
        val bytes = NetSpec.decodeSend(jsonArg(req.args, "base64"))
            ?: return BridgeOutcome.Err("invalid_args", "base64 must be at most 64 KiB")

        val addresses = lookup(host) ?: return BridgeOutcome.Err("unsupported", "Could not find $host")
        checkAddresses(webAppId, addresses)?.let { return it }

        return withContext(Dispatchers.IO) {
            // A fresh socket on any free port, closed after the send.
            val socket = runCatching { DatagramSocket() }.getOrNull()
                ?: return@withContext BridgeOutcome.Err("unknown", "Could not open a socket")
            try {
                // Only the first looked-up address is used. Connecting fixes the destination, so
                // the packet below is built without an address.
                socket.connect(InetSocketAddress(addresses.first(), port))
                socket.send(DatagramPacket(bytes, bytes.size))
                BridgeOutcome.Ok()
            } catch (e: Exception) {
                BridgeOutcome.Err("unknown", e.message ?: "Send failed")
            } finally {
                runCatching { socket.close() }
            }
        }
    }

    private suspend fun udpListen(req: BridgeRequest): BridgeOutcome {
        val webAppId = req.webAppId
        // NetSpec.udpListenPort decides which ports are accepted; the message states the expected
        // range.
        val port = NetSpec.udpListenPort(jsonArg(req.args, "port"))
            ?: return BridgeOutcome.Err("invalid_args", "port must be 1024 to 65535")
        if (countFor(webAppId) >= 8) return tooManySockets()

        // The allowance is read once here, so a change to it affects this socket's sender checks
        // only after the socket is opened again.
        val allowInternet = service.repository.internetSocketsAllowed(webAppId)
        // Every bind failure is reported as the port being in use.
        val socket = runCatching { DatagramSocket(port) }.getOrNull()
            ?: return BridgeOutcome.Err("unsupported", "Port $port is in use")

        val id = newId()
        val handle = Handle(webAppId, id, tcp = null, udp = socket)
        synchronized(registerLock) {
            if (countFor(webAppId) >= 8) {
                runCatching { socket.close() }
                return tooManySockets()
            }
            handles[id] = handle
        }

        startUdpReader(handle, socket, allowInternet)
        return BridgeOutcome.Ok(socketIdJson(id))
    }

    private fun startUdpReader(handle: Handle, socket: DatagramSocket, allowInternet: Boolean) {
        scope.launch {
            val buffer = ByteArray(65536)
            // A cache for this reader alone, so senders are checked against own addresses at most
            // about five seconds old.
            val own = OwnAddresses()
            try {
                while (service.hasSink(handle.webAppId)) {
                    val packet = DatagramPacket(buffer, buffer.size)
                    socket.receive(packet)
                    // Packets from senders that are not admitted are dropped, not reported.
                    val sender = packet.address
                    // A packet with no sender or a sender that is not admitted is skipped, and the
                    // reader goes on waiting for the next packet.
                    if (sender == null ||
                        NetSpec.admit(listOf(sender), allowInternet, own.get()) != NetSpec.Verdict.OK
                    ) {
                        continue
                    }
                    // Unlike TCP data, UDP data carries the sender's numeric address and port,
                    // because one socket can receive from many peers.
                    service.emit(
                        handle.webAppId,
                        "net.data",
                        dataPayload(handle.id, buffer.copyOf(packet.length), sender.hostAddress, packet.port),
                    )
                }
            } catch (_: Exception) {
                // Closed.
            } finally {
                dropAndNotify(handle)
            }
        }
    }

    // ── Shared ─────────────────────────────────────────────────────────────

    private suspend fun close(req: BridgeRequest): BridgeOutcome {
        val handle = ownHandle(req) ?: return unknownSocket()
        // The handle is removed before the socket is closed, so the reader's dropAndNotify finds
        // nothing and net.close emits no net.closed event.
        handles.remove(handle.id)
        handle.close()
        return BridgeOutcome.Ok()
    }

    private suspend fun lookup(host: String): List<InetAddress>? =
        withContext(Dispatchers.IO) {
            try {
                // Any failed lookup gives null, which callers report as "Could not find".
                InetAddress.getAllByName(host).toList()
            } catch (_: Exception) {
                null
            }
        }

    private suspend fun checkAddresses(webAppId: String, addresses: List<InetAddress>): BridgeOutcome.Err? {
        val allowInternet = service.repository.internetSocketsAllowed(webAppId)
        // This device's own addresses are read fresh for each check.
        val own = withContext(Dispatchers.IO) { ownAddresses() }
        // EMPTY and REFUSED come from the addresses themselves, and NEEDS_INTERNET from the app
        // lacking the allowance. The error codes let the web app tell a refused address
        // (invalid_args) from a missing grant (not_granted).
        return when (NetSpec.admit(addresses, allowInternet, own)) {
            NetSpec.Verdict.OK -> null
            NetSpec.Verdict.EMPTY -> BridgeOutcome.Err("unsupported", "No address found")
            NetSpec.Verdict.REFUSED -> BridgeOutcome.Err(
                "invalid_args",
                "That address is not allowed (this phone, loopback, multicast or unspecified)",
            )
            NetSpec.Verdict.NEEDS_INTERNET -> BridgeOutcome.Err(
                "not_granted",
                "Addresses outside your network need Internet connections and Any website",
            )
        }
    }

    /**
     * Connects to the admitted addresses in order, taking the first that answers.
     * Returns null when none does.
     */
    internal fun connectFirst(addresses: List<InetAddress>, port: Int, timeoutMs: Int): Socket? {
        // Addresses are tried one after another, each with the full timeout, so two addresses that
        // do not answer at timeoutMs 5000 take about 10 seconds before null. The method blocks and
        // is called on the IO dispatcher.
        for (address in addresses) {
            val socket = Socket()
            try {
                socket.connect(InetSocketAddress(address, port), timeoutMs)
                return socket
            } catch (_: Exception) {
                // A failed socket is closed before the next address is tried, so only the returned
                // socket stays open.
                runCatching { socket.close() }
            }
        }
        return null
    }

    private fun ownHandle(req: BridgeRequest): Handle? {
        val id = jsonArg(req.args, "socketId") ?: return null
        // Ids are shared across apps, so this owner check keeps one app from sending on or closing
        // another app's socket.
        return handles[id]?.takeIf { it.webAppId == req.webAppId }
    }

    /**
     * SupervisorJob keeps one failing reader from cancelling the others, and the scope lasts until
     * shutdown.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val handles = ConcurrentHashMap<String, Handle>()

    /** An open socket owned by one app: either [tcp] or [udp] is set. */
    internal class Handle(
        val webAppId: String,
        val id: String,
        val tcp: Socket?,
        val udp: DatagramSocket?,
    ) {
        // Only one of the two is set, so closing both is harmless. Closing ends a reader blocked
        // in read or receive, and the reader then exits through dropAndNotify.
        fun close() {
            runCatching { tcp?.close() }
            runCatching { udp?.close() }
        }
    }

    private val registerLock = Any()
    private val ids = AtomicLong(0)

    /**
     * Scans every open handle across apps. Outside registerLock the count can be stale, which is
     * why registration checks it again.
     */
    private fun countFor(webAppId: String): Int =
        handles.values.count { it.webAppId == webAppId }

    /**
     * Gives ids such as "s1", then "s2".
     */
    private fun newId(): String = "s${ids.incrementAndGet()}"

    internal suspend fun dropAndNotify(handle: Handle) {
        // Only the caller whose remove succeeds closes the socket and emits, so each handle is
        // reported closed at most once.
        val removed = handles.remove(handle.id) ?: return
        removed.close()
        // No event is sent when the app has no sink, as when the reader ended because the sink
        // went away.
        if (service.hasSink(handle.webAppId)) {
            service.emit(
                handle.webAppId,
                "net.closed",
                buildJsonObject { put("socketId", JsonPrimitive(handle.id)) }.toString(),
            )
        }
    }

    /** Launched, not run inline, so callers outside a coroutine can emit. */
    internal fun emitIfLive(webAppId: String, event: String, payload: String) {
        scope.launch {
            // The sink is checked when the coroutine runs, not when it is launched, so an event
            // for an app whose sink went away in between is dropped.
            if (service.hasSink(webAppId)) service.emit(webAppId, event, payload)
        }
    }

    internal fun dataPayload(socketId: String, bytes: ByteArray, host: String?, port: Int?): String =
        buildJsonObject {
            put("socketId", JsonPrimitive(socketId))
            put("base64", JsonPrimitive(NetSpec.encode(bytes)))
            // host and port are left out when null, so TCP payloads carry only socketId and
            // base64.
            if (host != null) put("host", JsonPrimitive(host))
            if (port != null) put("port", JsonPrimitive(port))
        }.toString()

    private fun socketIdJson(id: String): JsonObject = buildJsonObject {
        put("socketId", JsonPrimitive(id))
    }

    private fun tooManySockets(): BridgeOutcome.Err =
        BridgeOutcome.Err("unsupported", "At most 8 open sockets per app")

    private fun unknownSocket(): BridgeOutcome.Err =
        BridgeOutcome.Err("invalid_args", "unknown socket")

    fun releaseApp(webAppId: String) {
        stopDiscovery(webAppId)
        // The filter builds a new list before any removal. Because handles are removed before
        // closing, the readers then find nothing and no net.closed events are emitted for this
        // app.
        handles.values.filter { it.webAppId == webAppId }.forEach { handle ->
            handles.remove(handle.id)
            handle.close()
        }
    }

    /** Stops every discovery, closes every open socket and cancels the readers. */
    fun shutdown() {
        // The keys are copied first because stopDiscovery removes entries during the loop.
        discoveries.keys.toList().forEach { stopDiscovery(it) }
        handles.values.toList().forEach {
            handles.remove(it.id)
            it.close()
        }
        // The scope is cancelled last. Cancellation does not interrupt blocking socket calls, so
        // the closes above are what end the readers.
        scope.cancel()
    }

    private companion object {
        const val DISCOVERY_START_TIMEOUT_MS = 5_000L
        const val RESOLVE_TIMEOUT_MS = 10_000L
    }

    /** This device's own addresses, read again at most every five seconds. */
    private class OwnAddresses {
        private var at = 0L
        private var cached: List<InetAddress> = emptyList()

        fun get(): List<InetAddress> {
            val now = System.currentTimeMillis()
            // at starts at 0, so the first call reads. A call 3 seconds later returns the cached
            // list, and one 6 seconds after the first reads again.
            if (now - at > 5_000) {
                cached = ownAddresses()
                at = now
            }
            return cached
        }
    }
}

