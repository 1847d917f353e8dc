/*
 * Describes a model by id, with serializable flags for image and thinking support.
 */
package app.obsalin.core

import kotlinx.serialization.Serializable

@Serializable
data class ModelInfo(
    val id: String,
    val supportsImage: Boolean,
    val supportsThinking: Boolean,
)
