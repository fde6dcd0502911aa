package app.deft.bridge

/**
 * One category of bridge operation.
 */
internal interface BridgeModule {
    /**
     * Handles [request] for one of this module's methods and returns its outcome.
     */
    suspend fun invoke(request: BridgeRequest): BridgeOutcome
}
