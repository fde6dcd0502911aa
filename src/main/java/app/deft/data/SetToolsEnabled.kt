package app.deft.data

/**
 * The assistant's tool switch for a webapp: off stores the `off` mark under the tools-off
 * source, on clears it.
 */
suspend fun setToolsEnabled(dao: NetworkConsentDao, webAppId: String, enabled: Boolean) {
    // Always clear the mark first; switching off writes it back.
    dao.deleteSource(webAppId, AgentToolConsent.SOURCE_OFF)
    if (!enabled) {
        // The mark was just cleared, so at most one off row exists per webapp.
        dao.insertAll(listOf(NetworkConsentEntity(webAppId, AgentToolConsent.OFF_MARK, AgentToolConsent.SOURCE_OFF)))
    }
}
