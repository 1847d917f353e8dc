package app.obsalin.android.ui.pages

import app.obsalin.android.ui.AppCtx
import app.obsalin.core.Exercise
import app.obsalin.core.PlanExercise
import app.obsalin.core.PlanSet
import app.obsalin.core.RecordMode
import app.obsalin.core.TrainingDay

// This file holds one part of the Plan screen's top-level helpers. It covers the
// edit actions for a training day: writing a day back to the plan buffer, replacing,
// removing and adding sets, and picking an exercise to append to a day.
// Members declared in other parts of the same class and used here:
//   private fun defaultSet(mode: RecordMode): PlanSet

/** Write a whole (edited) day back into the buffer. */
private fun writeDay(index: Int, d: TrainingDay) {
    PlanBuffer.setDay(index, d)
}

/** Apply one exercise edit within a day and write it back. */
private fun writeExercise(day: TrainingDay, index: Int, ii: Int, pe: PlanExercise) {
    // An out-of-range ii matches no exercise, so the day is written back unchanged.
    writeDay(index, day.copy(exercises = day.exercises.mapIndexed { i, e -> if (i == ii) pe else e }))
}

/** Replace one set within an exercise block. */
private fun replaceSet(
    ii: Int, pe: PlanExercise, si: Int, day: TrainingDay, index: Int, next: PlanSet,
) {
    writeExercise(day, index, ii, pe.copy(sets = pe.sets.mapIndexed { i, s -> if (i == si) next else s }))
}

/** Remove one set from an exercise block. */
private fun removeSet(ii: Int, pe: PlanExercise, si: Int, day: TrainingDay, index: Int) {
    // An out-of-range si removes nothing.
    writeExercise(day, index, ii, pe.copy(sets = pe.sets.filterIndexed { i, _ -> i != si }))
}

/** Append a set, cloning the last one (or a default set for the mode) with a cleared uuid. */
private fun addSet(ii: Int, pe: PlanExercise, mode: RecordMode, day: TrainingDay, index: Int) {
    val base = pe.sets.lastOrNull() ?: defaultSet(mode)
    // The clone's uuid is blanked so the new set never carries the copied set's uuid.
    writeExercise(day, index, ii, pe.copy(sets = pe.sets + base.copy(uuid = "")))
}

/** Pick an exercise from the library to append to a day with three default sets. */
private fun pickExercise(app: AppCtx, byId: Map<String, Exercise>, index: Int) {
    startPick(app) { id ->
        val rm = byId[id]?.recordMode ?: RecordMode.WeightReps
        val first = defaultSet(rm)
        // Reads the buffer when the pick completes, not when it starts, so earlier edits are kept.
        // If there is no plan or no day at this index, the pick is dropped.
        PlanBuffer.input?.days?.getOrNull(index)?.let { d ->
            PlanBuffer.setDay(
                index,
                d.copy(exercises = d.exercises + PlanExercise("", id, "", listOf(first, first, first))),
            )
        }
    }
}
