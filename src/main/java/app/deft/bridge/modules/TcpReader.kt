package app.deft.bridge.modules

import java.net.Socket

/** Fans reads out as net.data while a sink remains; drops the handle at EOF, error or once no sink remains. */
internal suspend fun NetModule.readTcp(socket: Socket, handle: NetModule.Handle) {
    val buf = ByteArray(8192)
    try {
        val input = socket.getInputStream()
        // The sink check runs only between reads, so a blocked read ends only on data, EOF or a
        // socket error.
        while (service.hasSink(handle.webAppId)) {
            val n = input.read(buf)
            if (n < 0) break
            // buf is reused by the next read, so copyOf(n) gives each event its own array.
            if (n > 0) service.emit(handle.webAppId, "net.data", dataPayload(handle.id, buf.copyOf(n), null, null))
        }
    } catch (e: Exception) {
        // A closed or reset socket ends the read loop.
    } finally {
        // Runs on every exit path, including EOF, an exception or a missing sink.
        dropAndNotify(handle)
    }
}
