/*
 * Sends one datagram on the IO dispatcher through a socket opened for this call and closed
 * afterwards, reporting only Ok or a generic send error.
 */
package app.deft.bridge.modules

import app.deft.bridge.BridgeOutcome

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Sends one datagram to the first address from a short-lived unbound socket. */
internal suspend fun udpSend(bytes: ByteArray, addresses: List<InetAddress>, port: Int): BridgeOutcome =
    withContext(Dispatchers.IO) {
        // An empty address list makes first() throw, which ends in the same Err as a failed send.
        runCatching {
            DatagramSocket().use { socket ->
                socket.send(DatagramPacket(bytes, bytes.size, InetSocketAddress(addresses.first(), port)))
            }
        }.fold({ BridgeOutcome.Ok() }, { BridgeOutcome.Err("unsupported", "Send failed") })
    }
