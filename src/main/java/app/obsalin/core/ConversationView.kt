/*
 * Bundles a conversation, its streaming flag, optional model, last assistant id and message views
 * into one serializable value.
 */
package app.obsalin.core

import kotlinx.serialization.Serializable

@Serializable data class ConversationView(
    val conversation: Conversation,
    val streaming: Boolean,
    val model: UsableModel?,
    val lastAssistantId: String?,
    val messages: List<MessageView>,
)
