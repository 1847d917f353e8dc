/*
 * Holds the serializable arguments for creating an exercise, with keyed maps of names, aliases and
 * steps.
 */
package app.obsalin.core

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be left out of serialized input; the rest are required.
 */
@Serializable
data class CreateExerciseArgs(
    val names: Map<String, String>,
    val aliases: Map<String, List<String>> = emptyMap(),
    val steps: Map<String, List<String>> = emptyMap(),
    val body_part: String,
    val equipment: String,
    val target: String,
    val record_mode: RecordMode,
    val confirm_new: Boolean = false,
)
