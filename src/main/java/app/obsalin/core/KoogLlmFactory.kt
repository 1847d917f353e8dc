/*
 * Turns a stored provider into a chat client and a model description. client picks the client
 * class by provider kind, with every client sharing one HTTP factory. Before building anything it
 * checks the key, and for Custom the base address. model takes the catalog entry and adds a
 * capability for Dashscope. Dashscope and Custom both reuse the OpenAI client, each with its own
 * chat path.
 */
package app.obsalin.core

import ai.koog.http.client.HttpClientFactoryResolver
import ai.koog.prompt.executor.clients.LLMClient
import ai.koog.prompt.executor.clients.anthropic.AnthropicClientSettings
import ai.koog.prompt.executor.clients.anthropic.AnthropicLLMClient
import ai.koog.prompt.executor.clients.deepseek.DeepSeekClientSettings
import ai.koog.prompt.executor.clients.deepseek.DeepSeekLLMClient
import ai.koog.prompt.executor.clients.google.GoogleClientSettings
import ai.koog.prompt.executor.clients.google.GoogleLLMClient
import ai.koog.prompt.executor.clients.mistralai.MistralAIClientSettings
import ai.koog.prompt.executor.clients.mistralai.MistralAILLMClient
import ai.koog.prompt.executor.clients.openai.OpenAIClientSettings
import ai.koog.prompt.executor.clients.openai.OpenAILLMClient
import ai.koog.prompt.executor.clients.openrouter.OpenRouterClientSettings
import ai.koog.prompt.executor.clients.openrouter.OpenRouterLLMClient
import ai.koog.prompt.executor.ollama.client.OllamaClient
import ai.koog.prompt.llm.LLMCapability
import ai.koog.prompt.llm.LLModel

/**
 * Koog clients over Koog's default HTTP client factory, wrapped in [HeaderFactory].
 * A provider's baseUrl, where set, replaces the client's default address; Custom's is the
 * OpenAI-style base that already holds the version segment (https://example.com/v1).
 */
class KoogLlmFactory : LlmFactory {
    /**
     * Built on the first client call and then shared by every client this factory makes; the
     * header map is empty.
     */
    private val http by lazy { HeaderFactory(HttpClientFactoryResolver.resolve(), emptyMap()) }

    override fun client(provider: Provider, apiKey: String?): LLMClient {
        // Ollama needs no key; every other kind fails before any request without one.
        val key = apiKey ?: if (provider.kind.needsKey) throw CoreException("api_key_missing") else ""
        val url = provider.baseUrl
        return when (provider.kind) {
            // For each of these kinds a null baseUrl keeps the client's default settings, while a
            // set one builds settings with only the address changed.
            ProviderKind.Anthropic ->
                AnthropicLLMClient(key, url?.let { AnthropicClientSettings(baseUrl = it) } ?: AnthropicClientSettings(), httpClientFactory = http)
            ProviderKind.OpenAI ->
                OpenAILLMClient(key, url?.let { OpenAIClientSettings(baseUrl = it) } ?: OpenAIClientSettings(), httpClientFactory = http)
            ProviderKind.Google ->
                GoogleLLMClient(key, url?.let { GoogleClientSettings(baseUrl = it) } ?: GoogleClientSettings(), httpClientFactory = http)
            ProviderKind.DeepSeek ->
                DeepSeekLLMClient(key, url?.let { DeepSeekClientSettings(baseUrl = it) } ?: DeepSeekClientSettings(), httpClientFactory = http)
            ProviderKind.Mistral ->
                MistralAILLMClient(key, url?.let { MistralAIClientSettings(baseUrl = it) } ?: MistralAIClientSettings(), httpClientFactory = http)
            ProviderKind.OpenRouter ->
                OpenRouterLLMClient(key, url?.let { OpenRouterClientSettings(baseUrl = it) } ?: OpenRouterClientSettings(), httpClientFactory = http)
            // Koog 1.1.1 has no Dashscope client: its OpenAI-compatible endpoint takes the OpenAI one.
            ProviderKind.Dashscope -> OpenAILLMClient(
                key,
                OpenAIClientSettings(baseUrl = url ?: DASHSCOPE_URL, chatCompletionsPath = "compatible-mode/v1/chat/completions"),
                httpClientFactory = http,
            )
            // Ollama gets no key, and a missing baseUrl falls back to the client's default
            // address.
            ProviderKind.Ollama -> OllamaClient(http, url ?: OllamaClient.DEFAULT_BASE_URL)
            // Custom has no default address: without a baseUrl it fails before a client is built,
            // and its chat path is appended to a base that already ends in its version segment.
            ProviderKind.Custom -> OpenAILLMClient(
                key,
                OpenAIClientSettings(baseUrl = url ?: throw CoreException("base_url_required"), chatCompletionsPath = "chat/completions"),
                httpClientFactory = http,
            )
        }
    }

    /**
     * Every kind but Dashscope gets the catalog entry unchanged; orEmpty lets an entry with no
     * capability list still gain the added one.
     */
    override fun model(provider: Provider): LLModel = Catalog.model(provider).let {
        // The OpenAI client picks its chat-completions params by this capability.
        if (provider.kind == ProviderKind.Dashscope) it.copy(capabilities = it.capabilities.orEmpty() + LLMCapability.OpenAIEndpoint.Completions) else it
    }

    private companion object {
        /**
         * The address Dashscope clients use when the provider has no baseUrl.
         */
        const val DASHSCOPE_URL = "https://dashscope-intl.aliyuncs.com/"
    }
}
