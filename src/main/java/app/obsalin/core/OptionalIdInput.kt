package app.obsalin.core

import kotlinx.serialization.Serializable

/** Input carrying an id that may be null. */
@Serializable
data class OptionalIdInput(
    val id: String?,
)
