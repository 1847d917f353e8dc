package app.obsalin.core

import kotlinx.serialization.Serializable

/**
 * Input for answering the last user message again; [undoRecords] says whether the changes of the
 * replaced answer are undone (true) or kept (false), null when not decided yet.
 */
@Serializable
data class RetryInput(
    val conversationId: String,
    val undoRecords: Boolean? = null,
)
