/*
 * Serializable data holding a date, a list of exercises, a feeling text that defaults to empty,
 * and nullable plan and training-day ids.
 */
package app.obsalin.core

import kotlinx.serialization.Serializable

@Serializable
data class BackfillInput(
    val date: String,
    val planId: String? = null,       // optional plan linkage
    val trainingDayId: String? = null,
    val exercises: List<TrainingExercise>,
    val feeling: String = "",
)
