/*
 * Carries a MIME type with base64-encoded content as one kotlinx-serializable value.
 */
package app.obsalin.core

import kotlinx.serialization.Serializable

@Serializable
data class FeedbackUpload(
    val mimeType: String,
    val base64: String,
)
