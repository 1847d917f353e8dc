/*
 * Holds one provider's settings as an immutable record that kotlinx.serialization can encode and
 * decode.
 */
package app.obsalin.core

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing from decoded input and then take null or false.
 */
@Serializable
data class Provider(
    val id: String,
    val kind: ProviderKind,
    val name: String,
    val baseUrl: String? = null,
    val modelId: String,
    val secretRef: String? = null,
    val sessionOnly: Boolean = false,
    val testedAt: Long? = null,
    val supportsImage: Boolean = false,
    val supportsThinking: Boolean = false,
)
