/*
 * Serializable weight entry whose id and Long timestamp may be null.
 */
package app.obsalin.core

import kotlinx.serialization.Serializable

@Serializable data class WeightInput(val id: String?, val weightKg: Double, val measuredAt: Long?)
