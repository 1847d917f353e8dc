/*
 * Serializable set targets whose reps, weight and duration are all optional and default to null.
 */
package app.obsalin.core

import kotlinx.serialization.Serializable

@Serializable
data class SetArgs(
    val reps: Int? = null,
    val weight_kg: Double? = null,
    val duration_s: Int? = null,
    /** Recommended rest (default 90). */
    val rest_s: Int = 90,
)
