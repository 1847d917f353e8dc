/*
 * Serializable wrapper that carries exactly one StatRange, encoded under the key range.
 */
package app.obsalin.core

import kotlinx.serialization.Serializable

@Serializable
data class RangeInput(
    val range: StatRange
)
