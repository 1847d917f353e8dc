/*
 * Serializable value holding an exercise id together with a StatRange.
 */
package app.obsalin.core

import kotlinx.serialization.Serializable

@Serializable
data class StrengthInput(
    val exerciseId: String,
    val range: StatRange,
)
