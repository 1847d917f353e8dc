/*
 * Lists a training's statuses; each constant's SerialName matches its wire string, so
 * serialization and wireOf lookups agree.
 */
package app.obsalin.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class TrainingStatus(override val wire: String) : Wire {
    @SerialName("in_progress") InProgress("in_progress"),
    @SerialName("completed") Completed("completed"),
    @SerialName("partial") Partial("partial"),
    @SerialName("skipped") Skipped("skipped"),
}
