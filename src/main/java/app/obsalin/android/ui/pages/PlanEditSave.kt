package app.obsalin.android.ui.pages

import app.obsalin.android.ui.AppCtx
import app.obsalin.android.ui.Strings
import app.obsalin.core.FitnessCore
import app.obsalin.core.PlanInput

/** Save the edited plan in PlanEdit, clear the edit buffer and go to the plan page. */
suspend fun FitnessCore.saveEditedPlan(id: String, input: PlanInput, app: AppCtx, strings: Strings) {
    // PlanBuffer is cleared only after update returns, so a thrown error leaves the edits in the
    // buffer.
    plans.update(id, input)
    PlanBuffer.clear()
    app.toast(strings("common.saved"))
    app.go("plan")
}
