/*
 * Serializable send request: required text, plus optional conversation id, attachments, depth and
 * model reference.
 */
package app.obsalin.core

import kotlinx.serialization.Serializable

@Serializable
internal data class SendInput(
    val conversationId: String? = null,
    val text: String,
    val attachments: List<AttachmentInput> = emptyList(),
    val depth: ThinkingDepth? = null,
    val modelRef: String? = null,
)
