/*
 * Same fields as MemoryArgs, but id has no default, so every caller must pass it.
 */
package app.obsalin.core

import kotlinx.serialization.Serializable

@Serializable
data class MemoryInput(
    val id: String?,
    val category: MemoryCategory,
    val text: String,
)
