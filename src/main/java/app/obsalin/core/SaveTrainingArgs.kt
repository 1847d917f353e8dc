/*
 * Serializable argument bundle for saving a training; every field except exercises defaults to
 * null.
 */
package app.obsalin.core

import kotlinx.serialization.Serializable

/**
 * Property names serve as serialized keys unchanged, keeping the snake_case names.
 */
@Serializable
data class SaveTrainingArgs(
    val training_id: String? = null,
    val date: String? = null,
    val plan_id: String? = null,
    val training_day_id: String? = null,
    val exercises: List<TrainingExerciseArgs>,
    val feeling: String? = null
)
