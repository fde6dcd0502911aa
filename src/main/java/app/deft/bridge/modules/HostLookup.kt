package app.deft.bridge.modules

import java.net.InetAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** DNS resolution; null on no records or resolver failure. */
internal suspend fun lookupHost(host: String): List<InetAddress>? = withContext(Dispatchers.IO) {
    // getAllByName throws when resolution fails, and an empty result is also mapped to null.
    runCatching { InetAddress.getAllByName(host).toList() }.getOrNull()?.takeIf { it.isNotEmpty() }
}
