package app.obsalin.core

import kotlinx.serialization.Serializable

/** Wraps a millisecond duration. */
@Serializable
data class DurationInput(val durationMs: Long)
