package ai.solromex.prompt.executor.clients.openai.base.models

import kotlinx.serialization.Serializable

/**
 * Both counts default to null, so either may be absent when decoding.
 */
@Serializable
public class PromptTokensDetails(
    public val audioTokens: Int? = null,
    public val cachedTokens: Int? = null,
)
