/*
 * Holds one exercise's data as a value that kotlinx.serialization can encode and decode.
 */
package app.obsalin.core

import kotlinx.serialization.Serializable

/**
 * Input may omit aliases and steps, which fall back to empty maps; every other property is
 * required.
 */
@Serializable
data class ExerciseDraft(
    val names: Map<String, String>,
    val aliases: Map<String, List<String>> = emptyMap(),
    val steps: Map<String, List<String>> = emptyMap(),
    val bodyPart: String,
    val equipment: String,
    val target: String,
    val recordMode: RecordMode,
)
