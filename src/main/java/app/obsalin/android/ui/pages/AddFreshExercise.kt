package app.obsalin.android.ui.pages

import app.obsalin.core.FitnessCore
import app.obsalin.core.TrainingExercise

/** Adds the exercise for [slotId] (three sets) to the in-progress training, if there is one. */
internal suspend fun FitnessCore.addFreshExercise(slotId: String) {
    // Built before the in-progress check, so exerciseFor runs even when nothing is in progress.
    val exercise = trainings.exerciseFor(slotId, 3)
    val current = trainings.inProgress() ?: return
    trainings.edit(current.id, current.exercises + exercise, null)
}
