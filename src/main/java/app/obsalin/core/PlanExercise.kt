/*
 * Serializable plan entry linking an exercise id to a note and its sets.
 */
package app.obsalin.core

import kotlinx.serialization.Serializable

@Serializable
public data class PlanExercise(
    val id: String = "",
    val exerciseId: String,
    val note: String = "",
    val sets: List<PlanSet>,
)
