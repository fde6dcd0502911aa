package app.deft.background

import android.content.Context
import app.deft.DeftApp
import app.deft.bridge.BridgeService
import app.deft.catalog.Capability
import app.deft.catalog.isGranted
import app.deft.data.AppRepository
import app.deft.data.InstalledWebApp

/**
 * Shared wake-targeting: builds [BackgroundTriggers.Candidate]s from the repository and
 * fans a trigger out to every eligible app.
 */
object BackgroundWake {
    suspend fun candidate(
        repository: AppRepository,
        app: InstalledWebApp,
    ): BackgroundTriggers.Candidate {
        val declares = app.requiredCapabilities.contains(Capability.BACKGROUND)
        // The grant is looked up only when the capability is declared, so an undeclared app is
        // never granted, whatever grant is stored.
        val granted = declares && repository.grantLevel(app.id, Capability.BACKGROUND).isGranted()

        return BackgroundTriggers.Candidate(
            webAppId = app.id,
            declaresCapability = declares,
            granted = granted,
            triggers = if (declares) repository.backgroundFor(app)?.triggers.orEmpty() else emptyList(),
        )
    }

    suspend fun targets(
        repository: AppRepository,
        name: String,
        only: String? = null,
    ): List<String> {
        val candidates = if (only != null) {
            // An unknown id yields an empty list, so nothing is woken.
            listOfNotNull(repository.getApp(only))
        } else {
            repository.allApps()
        }.filter { it.requiredCapabilities.contains(Capability.BACKGROUND) }.map { candidate(repository, it) }

        return BackgroundTriggers.targets(candidates, name)
    }

    /**
     * Fans one wake to every [targets] result. `only` restricts it to a single app;
     * `null` broadcasts to every eligible app.
     */
    suspend fun wake(
        context: Context,
        name: String,
        payloadJson: String,
        only: String? = null,
    ) {
        val repository = DeftApp.instance.repository
        // Apps are woken one after another, in repository order, and all receive the same payload
        // string.
        for (webAppId in targets(repository, name, only)) {
            BridgeService.backgroundTrigger(context, webAppId, name, payloadJson)
        }
    }
}
