/*
 * Exposes gatesOf for one installed app as a suspending callable, which ApplyGatesLambda runs on
 * the IO dispatcher.
 */
package app.deft.ui.agent

import app.deft.bridge.GrantedPrefixes
import app.deft.data.InstalledWebApp

internal class LoadGatesLambda(private val installed: InstalledWebApp) {
    suspend operator fun invoke(): GrantedPrefixes.Gates =
        gatesOf(installed)
}
