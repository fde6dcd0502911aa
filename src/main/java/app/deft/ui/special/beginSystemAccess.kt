/*
 * Hands the activity and system access to SpecialAccessFlow.beginSystem, returning the flow's
 * stage unchanged.
 */
package app.deft.ui.special

import app.deft.special.SpecialAccessFlow
import app.deft.special.SystemAccess

internal suspend fun beginSystemAccess(
    activity: SpecialGrantActivity,
    access: SystemAccess,
): SpecialAccessFlow.Stage = SpecialAccessFlow.beginSystem(activity, access)
