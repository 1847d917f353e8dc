/*
 * Serializable record of an exercise_id, a note defaulting to empty, and SetArgs.
 */
package app.obsalin.core

import kotlinx.serialization.Serializable

@Serializable
public data class PlanExerciseArgs(
    val exercise_id: String,
    val note: String = "",
    val sets: List<SetArgs>,
)
