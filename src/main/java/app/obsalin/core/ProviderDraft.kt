/*
 * Holds one provider's settings as a kotlinx.serialization-serializable value object.
 */
package app.obsalin.core

import kotlinx.serialization.Serializable

/**
 * Every field except kind and modelId has a default, so only those two are required when
 * constructing or decoding.
 */
@Serializable
data class ProviderDraft(
    val id: String? = null,
    val kind: ProviderKind,
    val baseUrl: String? = null,
    val modelId: String,
    val apiKey: String? = null,
    val sessionOnly: Boolean = false,
    val supportsImage: Boolean = false,
    val supportsThinking: Boolean = false,
)
