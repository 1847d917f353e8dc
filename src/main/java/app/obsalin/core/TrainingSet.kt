/*
 * Holds one set's optional targets and rest time next to its result and the actual reps, weight
 * and duration.
 */
package app.obsalin.core

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a new set starts with 90 s rest, Pending result and null values.
 */
@Serializable
data class TrainingSet(
    val id: String = "",
    val targetReps: Int? = null,
    val targetWeightKg: Double? = null,
    val targetDurationS: Int? = null,
    val restS: Int = 90,
    val result: SetResult = SetResult.Pending,
    val actualReps: Int? = null,
    val actualWeightKg: Double? = null,
    val actualDurationS: Int? = null,
)
