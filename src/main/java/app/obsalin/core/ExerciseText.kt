/*
 * Serializable localized exercise text: a name, optional aliases and ordered steps.
 */
package app.obsalin.core

import kotlinx.serialization.Serializable

@Serializable
data class ExerciseText(
    val name: String,
    val aliases: List<String> = emptyList(),
    val steps: List<String> = emptyList(),
)
