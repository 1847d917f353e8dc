/*
 * Serializable stats-read arguments; when decoding, absent fields become range "4w" and a null
 * exercise_id.
 */
package app.obsalin.core

import kotlinx.serialization.Serializable

@Serializable
data class ReadStatsArgs(
    val range: String = "4w",
    val exercise_id: String? = null
)
