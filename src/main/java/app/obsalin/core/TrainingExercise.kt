/*
 * Serializable exercise entry pairing an exerciseId and nameSnapshot with a record mode and its
 * sets.
 */
package app.obsalin.core

import kotlinx.serialization.Serializable

@Serializable
data class TrainingExercise(
    val id: String = "",
    val exerciseId: String,
    val nameSnapshot: String,
    val recordMode: RecordMode,
    val sets: List<TrainingSet>,
)
