/*
 * Serializable record of a set's result, plus optional reps, weight and duration.
 */
package app.obsalin.core

import kotlinx.serialization.Serializable

@Serializable
data class SetLog(
    val result: SetResult,
    val reps: Int? = null,
    val weightKg: Double? = null,
    val durationS: Int? = null,
)
