/*
 * Serializable pair of a date, kept as a string, and a weight in kilograms.
 */
package app.obsalin.core

import kotlinx.serialization.Serializable

@Serializable
data class AveragePoint(
    val date: String,
    val weightKg: Double,
)
