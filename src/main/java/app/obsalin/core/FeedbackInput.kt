/*
 * Serializable record of one feedback submission: description, screen, environment and attachment
 * ids.
 */
package app.obsalin.core

import kotlinx.serialization.Serializable

@Serializable
data class FeedbackInput(
    val submissionId: String,
    val description: String,
    val screen: String,
    val environment: FeedbackEnvironment,
    val attachmentIds: List<String>,
)
