/*
 * Serializable plan input: name, weekly target, optional assumptions, and training days.
 */
package app.obsalin.core

import kotlinx.serialization.Serializable

@Serializable
data class PlanInput(
    val name: String,
    val weeklyTarget: Int,
    val assumptions: String = "",
    val days: List<TrainingDay>,
)
