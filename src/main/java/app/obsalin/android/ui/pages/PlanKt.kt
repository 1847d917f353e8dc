@file:JvmName("PlanKt")

package app.obsalin.android.ui.pages

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import app.obsalin.android.ui.AppCtx
import app.obsalin.android.ui.Loaded
import app.obsalin.android.ui.LocalApp
import app.obsalin.android.ui.Page
import app.obsalin.android.ui.Strings
import app.obsalin.android.ui.TextButton
import app.obsalin.android.ui.TopBar
import app.obsalin.android.ui.load
import app.obsalin.core.NextDay
import app.obsalin.core.Plan

@Composable
fun PlanActive() {
    val app = LocalApp.current
    val t = app.t
    val planState = load(arrayOf(), setOf("plans")) { plans.active() }
    val draftState = load(arrayOf(), setOf("plans")) { plans.draft() }
    val nextState = load(arrayOf(), setOf("plans", "trainings")) { plans.nextDay() }
    // Clear the plan buffer once when the screen is first shown.
    LaunchedEffect(Unit) { PlanBuffer.clear() }
    // Null both when the state holds no result yet and when no plan is active, and the top bar
    // treats the two alike.
    val active = planLoadedPlan(planState)?.value
    Page({ planTopBar(t, active, app) }) {
        planActiveContent(active, t, draftState, planState, nextState, app, this)
    }
}

private fun planLoadedPlan(planState: State<Loaded<Plan>?>): Loaded<Plan>? {
    return planState.value
}

private fun draftLoadedPlan(draftState: State<Loaded<Plan>?>): Loaded<Plan>? {
    return draftState.value
}

private fun nextLoadedDay(nextState: State<Loaded<NextDay>?>): Loaded<NextDay>? {
    return nextState.value
}

@Composable
private fun planTopBar(t: Strings, active: Plan?, app: AppCtx) {
    TopBar(t("tab.plan")) {
        // The edit action appears only when an active plan exists, so "plan/edit" is never opened
        // from here without one.
        if (active != null) {
            var s = t("common.edit")
            TextButton(s) { app.go("plan/edit") }
        }
    }
}
