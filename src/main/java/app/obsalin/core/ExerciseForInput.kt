/*
 * Serializable pairing of an exercise id with a set count.
 */
package app.obsalin.core

import kotlinx.serialization.Serializable

@Serializable
data class ExerciseForInput(
    val exerciseId: String,
    val sets: Int,
)
