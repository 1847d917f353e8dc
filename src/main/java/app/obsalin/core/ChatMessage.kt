package app.obsalin.core

import kotlinx.serialization.Serializable

/** A single chat message; its content is an ordered list of parts. */
@Serializable
data class ChatMessage(
    val id: String,
    val conversationId: String,
    val role: MessageRole,
    val status: MessageStatus,
    val modelId: String? = null,
    val thinkingDepth: ThinkingDepth? = null,
    val createdAt: Long,
    val parts: List<Part>,
    val attachments: List<Attachment> = emptyList(),
)
