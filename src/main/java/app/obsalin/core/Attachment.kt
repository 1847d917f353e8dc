/*
 * A serializable attachment record; when they are absent from the input, durationMs defaults to
 * null and frames to an empty list.
 */
package app.obsalin.core

import kotlinx.serialization.Serializable

@Serializable data class Attachment(
    val id: String, val kind: AttachmentKind, val mime: String, val filePath: String,
    val durationMs: Long? = null, val frames: List<Frame> = emptyList(),
)
