package app.obsalin.core

import kotlinx.serialization.Serializable

/** Input for creating/editing a preset. */
@Serializable
data class PresetInput(val id: String?, val text: String)
