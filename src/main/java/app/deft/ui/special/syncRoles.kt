package app.deft.ui.special

import app.deft.data.AppRepository
import app.deft.roles.RoleComponents

// Sync the role components with the repository's current grants.
internal suspend fun syncRoles(
    activity: SpecialGrantActivity,
    repository: AppRepository,
) {
    // Reads grants when called, so later changes need another sync.
    RoleComponents.sync(activity, repository)
}
