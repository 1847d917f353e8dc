/*
 * Serializable wrapper that carries a single piece of text.
 */
package app.obsalin.core

import kotlinx.serialization.Serializable

@Serializable
data class TextInput(val text: String)
