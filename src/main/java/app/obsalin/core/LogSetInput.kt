package app.obsalin.core

import kotlinx.serialization.Serializable

/** Input for logging a [SetLog] against a set of a training. */
@Serializable
data class LogSetInput(
    val trainingId: String,
    val setId: String,
    val log: SetLog,
)
