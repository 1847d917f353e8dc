/*
 * Serializable set outcome with four states; each constant's wire value equals its SerialName, so
 * both yield the same text.
 */
package app.obsalin.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class SetResult(override val wire: String) : Wire {
    @SerialName("pending")
    Pending("pending"),

    @SerialName("done")
    Done("done"),

    @SerialName("skipped")
    Skipped("skipped"),

    @SerialName("not_done")
    NotDone("not_done"),
}
