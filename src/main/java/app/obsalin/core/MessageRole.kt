/*
 * The two chat message roles, each with a serial name equal to its wire string.
 */
package app.obsalin.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class MessageRole(override val wire: String) : Wire {
    @SerialName("user") User("user"),
    @SerialName("assistant") Assistant("assistant"),
}
