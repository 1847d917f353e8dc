package app.obsalin.android.ui.pages

import androidx.compose.runtime.Composable
import app.obsalin.android.ui.LocalApp
import app.obsalin.android.ui.LocalPalette
import app.obsalin.android.ui.Page
import app.obsalin.android.ui.TextButton
import app.obsalin.android.ui.TopBar
import app.obsalin.core.PlanInput
import app.obsalin.core.PlanSet
import app.obsalin.core.RecordMode
import app.obsalin.core.TrainingDay

/** A fresh set of a given mode. */
private fun defaultSet(mode: RecordMode): PlanSet = PlanSet(
    reps = if (mode != RecordMode.Duration) 10 else null,
    weightKg = if (mode == RecordMode.WeightReps) 20.0 else null,
    durationSeconds = if (mode == RecordMode.Duration) 60 else null,
    restSeconds = 90,
)

private fun onRestSecondsChanged(onChange: (PlanSet) -> Unit, set: PlanSet, n: Double?) {
    // A cleared field (null) sets the rest to 0 seconds. Otherwise the value is truncated toward
    // zero, so 90.7 becomes 90, and NaN becomes 0.
    onChange(if (n == null) set.copy(restSeconds = 0) else set.copy(restSeconds = n.toInt()))
}

/** Editing screen for the training day at [index] of the plan being edited. */
@Composable
fun PlanDayEdit(index: Int) {
    val app = LocalApp.current
    val t = app.t
    val p = LocalPalette.current
    val input: PlanInput? = planBuffer().first
    val byId = exerciseMap()
    // If there is no plan in the buffer or the index is out of range, this yields a null day
    // instead of throwing, and the null is passed on to the content.
    val day: TrainingDay? = input?.days?.getOrNull(index)
    Page(
        header = {
            TopBar(
                title = t("plan.editDay"),
                onBack = { app.back("plan/edit") },
                right = { TextButton(t("common.done"), testTag = "day-done", onClick = { app.back("plan/edit") }) },
            )
        },
    ) {
        planDayEditContent(day = day, t = t, app = app, byId = byId, index = index, p = p)
    }
}
