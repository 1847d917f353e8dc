/*
 * Serializable record tying a date string to two kilogram weight values.
 */
package app.obsalin.core

import kotlinx.serialization.Serializable

@Serializable
data class StrengthPoint(
    val date: String,
    val maxWeightKg: Double,
    val estimated1rmKg: Double,
)
