/*
 * Serializable set of one language's exercise texts, keyed by dataset id.
 */
package app.obsalin.core

import kotlinx.serialization.Serializable

@Serializable
data class ExerciseTranslation(
    val lang: String,
    val exercises: Map<String, ExerciseText>,
)
