/*
 * Sealed, serializable event type: in polymorphic encoding each subtype is tagged by its
 * SerialName value ("stream", "changed", "notify"), so renaming a tag changes the encoded form
 * that decoders must match.
 */
package app.obsalin.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface CoreEvent {
    @Serializable
    @SerialName("stream")
    data class Stream(
        val conversationId: String,
        val messageId: String,
        val parts: List<Part>,
        val tool: String?,
    ) : CoreEvent

    @Serializable
    @SerialName("changed")
    data class Changed(val topics: List<String>) : CoreEvent

    @Serializable
    @SerialName("notify")
    data class Notify(val title: String, val body: String) : CoreEvent
}
