package ai.solromex.prompt.executor.clients.mistralai.models

import kotlinx.serialization.Serializable

/**
 * Models list response; the property name "data" is the JSON key.
 */
@Serializable
internal data class MistralModelsResponse(
    val data: List<MistralModel>
)
