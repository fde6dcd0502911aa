package app.deft.data

import app.deft.registry.DeftTool

/**
 * Record the per-origin tool consent for a webapp: drop all prior `tool` rows, insert
 * one row per origin in `keep`, then clear the tools-off switch when any tools were shown.
 * `keep` is thus the complete grant set (empty clears the per-origin rows).
 */
suspend fun recordToolConsent(
    dao: NetworkConsentDao,
    webAppId: String,
    keep: List<String>,
    shown: List<DeftTool>,
) {
    // Delete before insert, so origins left out of keep lose their grant.
    dao.deleteSource(webAppId, AgentToolConsent.SOURCE_TOOL)
    dao.insertAll(keep.map { NetworkConsentEntity(webAppId, it, AgentToolConsent.SOURCE_TOOL) })
    // With nothing shown, an existing tools-off mark stays.
    if (shown.isNotEmpty()) dao.deleteSource(webAppId, AgentToolConsent.SOURCE_OFF)
}
