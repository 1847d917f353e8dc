package app.obsalin.core

/**
 * Performs no validation; the exercise is passed to the store unchanged.
 */
internal suspend fun Tools.createExercise(exercise: Exercise) {
  core.store.putExercise(exercise)
}
