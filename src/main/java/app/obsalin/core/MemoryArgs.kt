/*
 * Serializable memory payload; id defaults to null, so callers may leave it out.
 */
package app.obsalin.core

import kotlinx.serialization.Serializable

@Serializable
data class MemoryArgs(
    val id: String? = null,
    val category: MemoryCategory,
    val text: String,
)
