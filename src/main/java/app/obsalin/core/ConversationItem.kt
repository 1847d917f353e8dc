package app.obsalin.core

import kotlinx.serialization.Serializable

/** A conversation together with a short preview text. */
@Serializable
data class ConversationItem(
    val conversation: Conversation,
    val preview: String,
)
