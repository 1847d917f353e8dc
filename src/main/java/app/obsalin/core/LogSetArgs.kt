package app.obsalin.core

import kotlinx.serialization.Serializable

// Arguments for logging a set.
@Serializable data class LogSetArgs(
    val set_id: String,
    val result: String = "done",
    val reps: Int? = null,
    val weight_kg: Double? = null,
    val duration_s: Int? = null,
)
