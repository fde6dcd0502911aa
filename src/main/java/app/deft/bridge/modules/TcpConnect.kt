package app.deft.bridge.modules

import java.net.InetAddress
import java.net.Socket

/** Opens the socket to one of the resolved addresses. */
internal suspend fun NetModule.tcpConnectSocket(addresses: List<InetAddress>, port: Int, timeout: Int): Socket? =
    connectFirst(addresses, port, timeout)
