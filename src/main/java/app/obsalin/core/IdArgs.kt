/*
 * Serializable wrapper holding one string id; kotlinx.serialization generates its serializer.
 */
package app.obsalin.core

import kotlinx.serialization.Serializable

@Serializable
data class IdArgs(val id: String)
