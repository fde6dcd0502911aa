package app.deft.bridge.modules

import app.deft.bridge.BridgeOutcome

import java.net.Socket

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Writes the whole message under the handle's lock so concurrent sends on one connection don't interleave. */
internal suspend fun tcpSend(handle: NetModule.Handle, socket: Socket, bytes: ByteArray): BridgeOutcome =
    withContext(Dispatchers.IO) {
        // Any throwable from the stream, such as a closed socket, becomes the same generic Err, so
        // the cause is not reported.
        runCatching { synchronized(handle) { socket.getOutputStream().run { write(bytes); flush() } } }
            .fold({ BridgeOutcome.Ok() }, { BridgeOutcome.Err("unsupported", "Send failed") })
    }
