package app.obsalin.core

import kotlinx.serialization.Serializable

/**
 * A preset prompt. `builtinKey` is optional and defaults to null.
 */
@Serializable
data class PresetPrompt(
    val id: String,
    val text: String,
    val position: Int,
    val builtinKey: String? = null,
)
