/*
 * Lists the supported providers, each with a serialized id, a display label and two flags; `wire`
 * fulfils the `Wire` interface. Only Anthropic, Ollama and Custom set `webDirect`.
 */
package app.obsalin.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The supported providers. [wire] is the serialized id. */
@Serializable
enum class ProviderKind(
    override val wire: String,
    val label: String,
    val webDirect: Boolean,
    val needsKey: Boolean,
) : Wire {
    @SerialName("anthropic")
    Anthropic("anthropic", "Anthropic", true, true),
    @SerialName("openai")
    OpenAI("openai", "OpenAI", false, true),
    @SerialName("google")
    Google("google", "Google", false, true),
    @SerialName("deepseek")
    DeepSeek("deepseek", "DeepSeek", false, true),
    @SerialName("dashscope")
    Dashscope("dashscope", "通义千问", false, true),
    @SerialName("mistral")
    Mistral("mistral", "Mistral", false, true),
    @SerialName("openrouter")
    OpenRouter("openrouter", "OpenRouter", false, true),
    /**
     * Ollama is the only provider with `needsKey` false.
     */
    @SerialName("ollama")
    Ollama("ollama", "Ollama", true, false),
    @SerialName("custom")
    Custom("custom", "Custom", true, true),
}
