package app.obsalin.android.ui.pages

import app.obsalin.core.FitnessCore
import app.obsalin.core.Plan

/** Delete a draft plan. */
suspend fun FitnessCore.deleteDraftPlan(plan: Plan) {
    // Only removes the plan; any toast or navigation is left to the caller.
    plans.delete(plan.id)
}
