/*
 * Serializable feedback record carrying the same fields as FeedbackInput, plus app and platform
 * strings.
 */
package app.obsalin.core

import kotlinx.serialization.Serializable

@Serializable
data class FeedbackReport(
    val app: String,
    val platform: String,
    val submissionId: String,
    val description: String,
    val screen: String,
    val environment: FeedbackEnvironment,
    val attachmentIds: List<String>,
)
