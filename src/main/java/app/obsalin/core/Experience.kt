/*
 * Serializable experience levels; each constant uses the same string as both its wire value and
 * its serialized name.
 */
package app.obsalin.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class Experience(override val wire: String) : Wire {
    @SerialName("novice")
    Novice("novice"),

    @SerialName("experienced")
    Experienced("experienced"),

    @SerialName("veteran")
    Veteran("veteran"),
}
