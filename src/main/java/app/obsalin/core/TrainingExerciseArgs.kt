/*
 * Serializable payload pairing an exercise identifier with its list of set arguments.
 */
package app.obsalin.core

import kotlinx.serialization.Serializable

@Serializable
data class TrainingExerciseArgs(
    val exercise_id: String,
    val sets: List<TrainingSetArgs>
)
