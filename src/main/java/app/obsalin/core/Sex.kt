/*
 * Serializable sex values; each constant's wire string equals its lowercase serial name.
 */
package app.obsalin.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class Sex(override val wire: String) : Wire {
    @SerialName("male") Male("male"),
    @SerialName("female") Female("female"),
}
