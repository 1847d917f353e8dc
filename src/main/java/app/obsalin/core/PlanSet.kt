/*
 * Serializable set targets, each nullable, with rest defaulting to 90 and id to empty.
 */
package app.obsalin.core

import kotlinx.serialization.Serializable

@Serializable
data class PlanSet(
    val id: String = "",
    val targetReps: Int? = null,
    val targetWeightKg: Double? = null,
    val targetDurationS: Int? = null,
    val restS: Int = 90,
)
