/*
 * Lists the states a chat message can have; each serializes under the same lowercase string that
 * it also returns as its wire value.
 */
package app.obsalin.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class MessageStatus(override val wire: String) : Wire {
    @SerialName("streaming") Streaming("streaming"),
    @SerialName("done") Done("done"),
    @SerialName("stopped") Stopped("stopped"),
    @SerialName("interrupted") Interrupted("interrupted"),
    @SerialName("failed") Failed("failed"),
}
