/*
 * Plan statuses whose wire strings equal their SerialName values, so serialized and Wire text
 * agree.
 */
package app.obsalin.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class PlanStatus(
    override val wire: String,
) : Wire {
    @SerialName("draft")
    Draft("draft"),

    @SerialName("active")
    Active("active"),

    @SerialName("ended")
    Ended("ended"),
}
