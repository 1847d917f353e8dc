/*
 * Serializable payload wrapping a list of string identifiers.
 */
package app.obsalin.core

import kotlinx.serialization.Serializable

@Serializable data class IdsInput(val ids: List<String>)
