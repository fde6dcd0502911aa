/*
 * Loads the installed app's gates on the IO dispatcher, then, back in the caller's context,
 * applies them to the bridge before sending grants.
 */
package app.deft.ui.agent

import app.deft.bridge.DeftJsBridge
import app.deft.data.InstalledWebApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ApplyGatesLambda(
    private val bridge: DeftJsBridge,
    private val installed: InstalledWebApp
) {
    suspend operator fun invoke() {
        val gates = withContext(Dispatchers.IO) {
            LoadGatesLambda(installed)()
        }
        bridge.applyGates(gates)
        bridge.sendGrants()
    }
}
