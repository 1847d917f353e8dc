/*
 * Serializable holder of one string id, encoded in the same shape as IdArgs.
 */
package app.obsalin.core

import kotlinx.serialization.Serializable

@Serializable
data class IdInput(val id: String)
