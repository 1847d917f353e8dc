/*
 * Serializable training kinds, each carrying a wire string identical to its serial name.
 */
package app.obsalin.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class TrainingKind(override val wire: String) : Wire {
    @SerialName("plan") Plan("plan"),
    @SerialName("blank") Blank("blank")
}
