package app.obsalin.core

import kotlinx.serialization.Serializable

/** A provider together with the models it offers. */
@Serializable
data class ProviderInfo(
    val kind: ProviderKind,
    val label: String,
    val needsKey: Boolean,
    val custom: Boolean,
    val defaultBaseUrl: String?,
    val models: List<ModelInfo>,
)
