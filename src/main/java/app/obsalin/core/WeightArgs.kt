/*
 * Serializable weight payload whose snake_case names are its JSON keys; measured_at may be
 * omitted.
 */
package app.obsalin.core

import kotlinx.serialization.Serializable

@Serializable
data class WeightArgs(val weight_kg: Double, val measured_at: String? = null)
