package app.obsalin.core

import kotlinx.serialization.Serializable

/**
 * A stored user fact. [version] defaults to 0 and is omitted from the encoded form while it
 * still has that default.
 */
@Serializable
data class Memory(
    val id: String,
    val category: MemoryCategory,
    val text: String,
    val source: String,
    val createdAt: Long,
    val updatedAt: Long,
    val version: Long = 0,
)
