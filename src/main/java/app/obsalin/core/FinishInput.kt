/*
 * Pairs a training id with a feeling string; kotlinx serialization requires both, having no
 * defaults.
 */
package app.obsalin.core

import kotlinx.serialization.Serializable

@Serializable
data class FinishInput(
    val trainingId: String,
    val feeling: String,
)
