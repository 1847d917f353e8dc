/*
 * Serializable record of one photo or video attachment; when omitted, duration defaults to null
 * and frames to an empty list.
 */
package app.obsalin.core

import kotlinx.serialization.Serializable

@Serializable
data class AttachmentInput(
    val kind: AttachmentKind,
    val mime: String,
    val path: String,
    val durationMs: Long? = null,
    val frames: List<Frame> = emptyList(),
)
