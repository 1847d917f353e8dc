/*
 * Serializable record pairing a model with its provider and its image and thinking support flags.
 */
package app.obsalin.core

import kotlinx.serialization.Serializable

@Serializable
data class UsableModel(
    val providerId: String,
    val providerName: String,
    val providerKind: ProviderKind,
    val modelId: String,
    val supportsImage: Boolean,
    val supportsThinking: Boolean,
)
