/*
 * Holds one required string id in a kotlinx-serializable data class compared by value.
 */
package app.obsalin.core

import kotlinx.serialization.Serializable

@Serializable
data class FeedbackAttachment(
    val id: String,
)
