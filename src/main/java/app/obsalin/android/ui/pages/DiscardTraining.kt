package app.obsalin.android.ui.pages

import app.obsalin.android.ui.AppCtx
import app.obsalin.core.FitnessCore
import app.obsalin.core.Training

/** Discard the in-progress training and return to the training page. */
internal suspend fun FitnessCore.discardTraining(training: Training, app: AppCtx) {
    trainings.discard(training.id)
    // Navigation runs only if discard returns without throwing.
    app.go("train")
}
