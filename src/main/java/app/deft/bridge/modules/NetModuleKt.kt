@file:JvmName("NetModuleKt")

package app.deft.bridge.modules

import java.net.InetAddress
import java.net.NetworkInterface
import java.util.Collections

private const val OWN_REFRESH_MS = 5_000L

/** Every address assigned to the device's interfaces; empty when they can't be read. */
fun ownAddresses(): List<InetAddress> = runCatching {
    // A null interface enumeration or any exception gives an empty list instead of failing.
    Collections.list(NetworkInterface.getNetworkInterfaces()).flatMap { Collections.list(it.inetAddresses) }
}.getOrDefault(emptyList())
