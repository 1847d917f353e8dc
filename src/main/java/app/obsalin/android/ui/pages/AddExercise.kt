package app.obsalin.android.ui.pages

import app.obsalin.core.FitnessCore
import app.obsalin.core.TrainingExercise

/** Appends the exercise for [slotId] (three sets) to the edited list and reports the new list. */
internal suspend fun FitnessCore.addExercise(
    exercises: List<TrainingExercise>,
    slotId: String,
    onChange: (List<TrainingExercise>) -> Unit,
) {
    // The new exercise goes last; a new list is built and passed on.
    onChange(exercises + trainings.exerciseFor(slotId, 3))
}
