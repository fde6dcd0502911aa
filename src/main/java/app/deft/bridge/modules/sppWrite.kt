/*
 * Writes the bytes to the socket's output stream and flushes, turning any exception into an
 * unsupported error that carries its message.
 */
package app.deft.bridge.modules

import android.bluetooth.BluetoothSocket

import app.deft.bridge.BridgeOutcome

/** bluetooth.sppWrite → write bytes to the open socket. */
internal suspend fun BluetoothModule.sppWrite(socket: BluetoothSocket, bytes: ByteArray): BridgeOutcome {
    return try {
        socket.outputStream.write(bytes)
        socket.outputStream.flush()
        BridgeOutcome.Ok()
    } catch (t: Throwable) {
        BridgeOutcome.Err("unsupported", t.message ?: "write failed")
    }
}
