/*
 * Holds the serializable arguments for one logged training set.
 */
package app.obsalin.core

import kotlinx.serialization.Serializable

/**
 * Only result is required; each actual or target measure defaults to null.
 */
@Serializable
data class TrainingSetArgs(
    val result: String,
    val reps: Int? = null,
    val weight_kg: Double? = null,
    val duration_s: Int? = null,
    val target_reps: Int? = null,
    val target_weight_kg: Double? = null,
    val target_duration_s: Int? = null,
)
