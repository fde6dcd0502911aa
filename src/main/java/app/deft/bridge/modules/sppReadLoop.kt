/*
 * Reads from a connected socket until the stream ends or fails, emitting each chunk as a base64
 * sppData event, then emits a disconnect event with the stored address.
 */
package app.deft.bridge.modules

import android.bluetooth.BluetoothSocket
import android.util.Base64

import app.deft.bridge.BridgeService

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/** Read loop: emit bluetooth.sppData until socket closes, then bluetooth.sppConnection {connected:false}. */
internal suspend fun BluetoothModule.sppReadLoop(sock: BluetoothSocket, webAppId: String) {
    val buf = ByteArray(1024)
    try {
        val input = sock.inputStream
        while (true) {
            val n = input.read(buf)
            // A return of -1 at end of stream ends the loop.
            if (n <= 0) break
            val payload = buildJsonObject {
                // copyOf(n) keeps only the bytes read, so a 300-byte read sends 300 bytes, not the
                // whole 1024-byte buffer.
                put("base64", JsonPrimitive(Base64.encodeToString(buf.copyOf(n), Base64.NO_WRAP)))
            }.toString()
            BridgeService.instanceOrNull()?.emit(webAppId, "bluetooth.sppData", payload)
        }
    } catch (_: Exception) {
        // socket closed — fall through to the disconnect event
    }
    val disc = buildJsonObject {
        put("connected", JsonPrimitive(false))
        put("address", JsonPrimitive(macs[webAppId] ?: ""))
    }.toString()
    BridgeService.instanceOrNull()?.emit(webAppId, "bluetooth.sppConnection", disc)
}
