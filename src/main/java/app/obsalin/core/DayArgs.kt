/*
 * Serializable data holding a day's name and its ordered list of plan exercises.
 */
package app.obsalin.core

import kotlinx.serialization.Serializable

@Serializable
data class DayArgs(val name: String, val exercises: List<PlanExerciseArgs>)
