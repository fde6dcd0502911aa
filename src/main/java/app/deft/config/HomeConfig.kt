/*
 * Search and agent drawer open heights in dp plus snap fractions.
 */
package app.deft.config

data class HomeConfig(
    val searchOpenDp: Float,
    val searchSnap: Float,
    val agentOpenDp: Float,
    val agentSnap: Float
)
