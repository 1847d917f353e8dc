/*
 * Serializable send outcome carrying the conversation, user message and assistant message ids.
 */
package app.obsalin.core

import kotlinx.serialization.Serializable

@Serializable
internal data class SendResult(
    val conversationId: String,
    val userMessageId: String,
    val assistantMessageId: String,
)
