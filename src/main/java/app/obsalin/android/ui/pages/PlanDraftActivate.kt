package app.obsalin.android.ui.pages

import app.obsalin.android.ui.AppCtx
import app.obsalin.android.ui.Strings
import app.obsalin.core.FitnessCore
import app.obsalin.core.Plan

/** Activate a draft, then show a toast and go to the plan page. */
suspend fun FitnessCore.activateDraftPlan(plan: Plan, app: AppCtx, strings: Strings) {
    // The toast and navigation run only after activate returns; if it throws, both are skipped.
    plans.activate(plan.id)
    app.toast(strings("plan.activated"))
    app.go("plan")
}
