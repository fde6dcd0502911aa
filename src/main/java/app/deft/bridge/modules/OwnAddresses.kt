package app.deft.bridge.modules

import java.net.InetAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * This device's own addresses for the stop list. Suspending so the
 * blocking `getNetworkInterfaces` walk runs on the IO dispatcher.
 */
internal suspend fun loadOwnAddresses(): List<InetAddress> = withContext(Dispatchers.IO) {
    ownAddresses()
}
