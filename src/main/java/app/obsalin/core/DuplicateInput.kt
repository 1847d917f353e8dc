/*
 * Serializable input holding a list of names plus nullable bodyPart, equipment and excludeId
 * strings.
 */
package app.obsalin.core

import kotlinx.serialization.Serializable

@Serializable
data class DuplicateInput(
    val names: List<String>,
    val bodyPart: String?,
    val equipment: String?,
    val excludeId: String?,
)
