package app.obsalin.core

import kotlinx.serialization.Serializable

/**
 * The next training [day] of [plan], found at position [index].
 */
@Serializable
data class NextDay(
    val plan: Plan,
    val index: Int,
    val day: TrainingDay,
)
