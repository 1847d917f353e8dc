package app.obsalin.android.ui.pages

import androidx.compose.runtime.MutableState
import app.obsalin.android.ui.AppCtx
import app.obsalin.android.ui.Strings
import app.obsalin.core.BackfillInput
import app.obsalin.core.FitnessCore
import app.obsalin.core.Plan
import app.obsalin.core.TrainingExercise

/** Saves a past training from the backfill form, then shows the training history. The plan id is only sent when a day was chosen. */
internal suspend fun FitnessCore.submitBackfill(
    plan: Plan?,
    app: AppCtx,
    t: Strings,
    date: MutableState<String>,
    choice: MutableState<String?>,
    exercises: MutableState<List<TrainingExercise>>,
    feeling: MutableState<String>,
) {
    // The plan id is dropped whenever no day was chosen, so a plan without a day sends neither
    // plan nor day.
    trainings.backfill(
        BackfillInput(
            date = date.value,
            planId = plan?.id.takeUnless { choice.value == null },
            trainingDayId = choice.value,
            exercises = exercises.value,
            feeling = feeling.value,
        ),
    )
    // Runs only after backfill returns; if it throws, no toast is shown and no navigation happens.
    app.toast(t("backfill.saved"))
    app.nav.swap("train/history")
}
