/*
 * Serializable named training day holding an ordered list of planned exercises.
 */
package app.obsalin.core

import kotlinx.serialization.Serializable

@Serializable
data class TrainingDay(
    val id: String = "",
    val name: String,
    val exercises: List<PlanExercise>,
)
