/*
 * Lists the attachment kinds; each one's wire value and serialized name are the same lowercase
 * string, so both forms stay consistent.
 */
package app.obsalin.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class AttachmentKind(override val wire: String) : Wire {
    @SerialName("photo")
    Photo("photo"),

    @SerialName("video")
    Video("video"),
}
