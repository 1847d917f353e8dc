package app.obsalin.core

import kotlinx.serialization.Serializable

/**
 * Reference data: exercise attributes plus the language codes used in
 * exercise names.
 */
@Serializable
data class ExerciseLists(
    val bodyParts: List<String>,
    val equipment: List<String>,
    val targets: List<String>,
    val languages: List<String>,
)
