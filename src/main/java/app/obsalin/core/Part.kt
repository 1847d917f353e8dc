package app.obsalin.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One part of a rendered response. The sealed hierarchy serializes polymorphically,
 * each subtype identified by its serial name.
 */
@Serializable
sealed interface Part {
    /** Plain text. */
    @Serializable @SerialName("text") data class Text(val text: String) : Part

    /** A card describing a changed record. */
    @Serializable @SerialName("record_card") data class RecordCard(
        val changeId: String,
        val table: String,
        val summary: String,
    ) : Part

    /** A card for a plan draft. */
    @Serializable @SerialName("draft_card") data class DraftCard(
        val planId: String,
        val name: String,
        val replaced: Boolean,
    ) : Part

    /** A notice with a code and an optional detail. */
    @Serializable @SerialName("notice") data class Notice(
        val code: String,
        val detail: String = "",
    ) : Part

    /** Progress of the named tool. */
    @Serializable @SerialName("tool_progress") data class ToolProgress(val tool: String) : Part

    /** A reference to an attachment by its id. */
    @Serializable @SerialName("attachment") data class AttachmentRef(val attachmentId: String) : Part
}
