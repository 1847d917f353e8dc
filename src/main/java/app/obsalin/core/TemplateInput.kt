/*
 * Serializable value pairing a plan id with a training day id.
 */
package app.obsalin.core

import kotlinx.serialization.Serializable

@Serializable
data class TemplateInput(
    val planId: String,
    val trainingDayId: String,
)
