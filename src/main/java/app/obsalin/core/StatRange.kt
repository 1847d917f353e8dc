/*
 * Statistics time ranges, serialized as short codes such as "4w" instead of constant names.
 */
package app.obsalin.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class StatRange {
    @SerialName("4w") Weeks4,
    @SerialName("12w") Weeks12,
    @SerialName("all") All,
}
