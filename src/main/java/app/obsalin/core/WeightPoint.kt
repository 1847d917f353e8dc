/*
 * Serializable weight record; unlike WeightInput, its id and timestamp are never null.
 */
package app.obsalin.core

import kotlinx.serialization.Serializable

@Serializable data class WeightPoint(val id: String, val measuredAt: Long, val weightKg: Double)
