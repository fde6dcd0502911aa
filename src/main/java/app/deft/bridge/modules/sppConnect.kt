/*
 * Opens an RFCOMM socket to a remote device, stores it and its uppercased address under the web
 * app id, then starts the read loop.
 */
package app.deft.bridge.modules

import android.bluetooth.BluetoothAdapter
import java.util.UUID

import app.deft.bridge.BridgeOutcome
import app.deft.bridge.BridgeRequest

/** bluetooth.sppConnect → open an RFCOMM socket + start the read loop. */
internal suspend fun BluetoothModule.sppConnect(
    adapter: BluetoothAdapter,
    mac: String,
    uuid: UUID,
    request: BridgeRequest,
): BridgeOutcome {
    return try {
        val device = adapter.getRemoteDevice(mac)
        val sock = device.createRfcommSocketToServiceRecord(uuid)
        try {
            sock.connect()
        } catch (t: Throwable) {
            // A socket whose connect fails is never stored, so it is closed here before
            // rethrowing.
            runCatching { sock.close() }
            throw t
        }
        sockets[request.webAppId] = sock
        macs[request.webAppId] = mac.uppercase()
        startSppRead(request.webAppId, sock)
        BridgeOutcome.Ok()
    } catch (t: Throwable) {
        // Any failure, including a malformed address, becomes an unsupported error.
        closeQuietly(request.webAppId)
        BridgeOutcome.Err("unsupported", t.message ?: "connect failed")
    }
}
