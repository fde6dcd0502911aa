package app.deft.ui.special

import app.deft.catalog.GrantLevel
import app.deft.data.AppRepository
import app.deft.special.SpecialReview

/**
 * Record that the user declined a special grant in the database and,
 * when SpecialReview has a dashboard line for it, in the dashboard log
 * under the app's id.
 */
internal suspend fun recordDeniedGrant(repository: AppRepository, step: Step.Ask) {
    repository.setGrant(step.app.id, step.cap, GrantLevel.DENIED, true)
    // With no dashboard line for this cap the denial is kept in the database only, with no log
    // entry.
    val audit = SpecialReview.dashboardAudit(step.cap, GrantLevel.DENIED) ?: return
    repository.log(step.app.id, "special", step.cap.id, null, audit)
}
