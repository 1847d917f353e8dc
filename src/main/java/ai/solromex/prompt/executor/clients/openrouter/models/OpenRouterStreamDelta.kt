package ai.solromex.prompt.executor.clients.openrouter.models

import ai.solromex.prompt.executor.clients.openai.base.models.OpenAIStreamToolCall
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Every field defaults to null so a streamed chunk carrying only some of them still decodes;
 * reasoning details stay raw JSON.
 */
@Serializable
public class OpenRouterStreamDelta(
    val content: String? = null,
    val role: String? = null,
    val toolCalls: List<OpenAIStreamToolCall>? = null,

    /**
     * The reasoning delta for reasoning models.
     */
    val reasoning: String? = null,
    /**
     * Detailed reasoning output, typically containing reasoning steps.
     */
    @SerialName("reasoning_details")
    val reasoningDetails: List<JsonElement>? = null,
)
