package app.obsalin.android.ui.pages

import app.obsalin.core.FitnessCore
import app.obsalin.core.Training
import app.obsalin.core.TrainingExercise

/** Replace the exercise at [index] with the one for [newSlotId], keeping the replaced exercise's set count. */
internal suspend fun FitnessCore.replaceExercise(
    active: Training,
    exercises: List<TrainingExercise>,
    index: Int,
    newSlotId: String,
    replaced: TrainingExercise,
) {
    // Set count comes from replaced, not exercises[index]; an index outside the list changes
    // nothing, yet edit still runs.
    val next = exercises.mapIndexed { i, e ->
        if (i == index) trainings.exerciseFor(newSlotId, replaced.sets.size) else e
    }
    trainings.edit(active.id, next, null)
}
