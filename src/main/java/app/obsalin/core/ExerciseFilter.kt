/*
 * Serializable filter holding query text and optional body part, equipment and source, all
 * defaulted.
 */
package app.obsalin.core

import kotlinx.serialization.Serializable

@Serializable
data class ExerciseFilter(
    val query: String = "",
    val bodyPart: String? = null,
    val equipment: String? = null,
    val source: ExerciseSource? = null,
)
