package app.obsalin.android.ui.pages

import app.obsalin.android.ui.AppCtx
import app.obsalin.core.FitnessCore

/** Delete from the ended-plan screen and navigate back. */
suspend fun FitnessCore.deleteEndedPlan(id: String, app: AppCtx) {
    // Back navigation runs only after delete returns without throwing.
    plans.delete(id)
    app.back("plan/ended")
}
