package app.obsalin.android.ui.pages

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import app.obsalin.android.ui.LocalApp
import app.obsalin.android.ui.LocalPalette
import app.obsalin.android.ui.Page
import app.obsalin.android.ui.TextButton
import app.obsalin.android.ui.TopBar
import app.obsalin.android.ui.load
import app.obsalin.core.PlanInput

/** Fills [PlanBuffer] from the active plan and returns the buffered input and plan id once they belong to it. */
@Composable
private fun planBuffer(): Pair<PlanInput?, String?> {
    val active by load(arrayOf(), emptySet()) { plans.active() }
    val a = active?.value
    LaunchedEffect(a?.id) {
        // Only reload the buffer when another plan is active, so local edits are kept.
        if (a != null && PlanBuffer.planId != a.id) {
            PlanBuffer.planId = a.id
            PlanBuffer.input = PlanInput(a.name, a.weeklyTarget, a.assumptions, a.days)
        }
    }
    // Until the effect has copied this plan into the buffer, both values stay null, so a buffer
    // left from another plan is never shown.
    return if (a != null && PlanBuffer.planId == a.id) PlanBuffer.input to a.id else null to null
}

/** Returns a copy of the list with the item at [from] moved to [to]. */
private fun <T> List<T>.moved(from: Int, to: Int): List<T> {
    val list = toMutableList()
    // removeAt shifts later items left, so to indexes the shortened list: moving 0 to 2 in [a, b,
    // c] gives [b, c, a]. Both indices must be in 0 until size.
    list.add(to, list.removeAt(from))
    return list
}

@Composable
fun PlanEdit() {
    val app = LocalApp.current
    val t = app.t
    val p = LocalPalette.current
    val (input, planId) = planBuffer()

    // Discard the edit buffer and return to the plan without saving.
    fun cancel() {
        PlanBuffer.clear()
        app.go("plan")
    }

    Page({
        TopBar(t("plan.edit"), onBack = { cancel() }, actions = {
            // Saving needs the active plan, which only exists once it has loaded.
            TextButton(t("common.save"), tag = "plan-save", enabled = input != null) {
                input?.let { i ->
                    planId?.let { id ->
                        app.run {
                            it.updatePlan(id, i)
                            // With planId cleared, the next edit reloads the buffer from the
                            // stored plan.
                            PlanBuffer.clear()
                            app.go("plan")
                            app.toast(t("plan.saved"))
                        }
                    }
                }
            }
        })
    }) {
        // Wait for the active plan rather than rendering empty, then edit it.
        input ?: return@Page
        planTargetsCard(input, t)
    }
}
