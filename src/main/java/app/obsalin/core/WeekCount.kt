/*
 * Serializable pairing of a count with its week start, which is kept as a string.
 */
package app.obsalin.core

import kotlinx.serialization.Serializable

@Serializable
data class WeekCount(
    val weekStart: String,
    val count: Int,
)
