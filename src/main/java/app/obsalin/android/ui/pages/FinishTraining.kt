package app.obsalin.android.ui.pages

import app.obsalin.android.ui.AppCtx
import app.obsalin.core.FitnessCore
import app.obsalin.core.Training

/** Finish the in-progress training and open its summary. */
internal suspend fun FitnessCore.finishTraining(training: Training, app: AppCtx) {
    val final = trainings.finish(training.id, "")
    // Uses the id returned by finish, not the one passed in.
    app.nav.swap("train/summary/" + final.id)
}
