package app.obsalin.core

import kotlinx.serialization.Serializable

/**
 * Minimal persisted metadata for a conversation.
 */
@Serializable
data class Conversation(
    val id: String,
    val title: String,
    /** The model ref the conversation uses, if any. */
    val modelRef: String? = null,
    val createdAt: Long,
    val lastActiveAt: Long,
    /** Saved summary of the conversation, if any. */
    val summary: String? = null,
    /** Point up to which [summary] covers the conversation. */
    val summaryUntil: Long? = null,
)
