/*
 * Job states, each with a fixed lowercase string exposed through Wire.
 */
package app.obsalin.core

import kotlinx.serialization.Serializable

@Serializable enum class JobStatus(override val wire: String) : Wire {
    WaitingModel("waiting_model"), Running("running"), Succeeded("succeeded"), Failed("failed"),
}
