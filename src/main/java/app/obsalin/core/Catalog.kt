package app.obsalin.core

import ai.koog.prompt.executor.clients.anthropic.AnthropicModels
import ai.koog.prompt.executor.clients.anthropic.AnthropicParams
import ai.koog.prompt.executor.clients.anthropic.models.AnthropicThinking
import ai.koog.prompt.executor.clients.dashscope.DashscopeModels
import ai.koog.prompt.executor.clients.deepseek.DeepSeekModels
import ai.koog.prompt.executor.clients.google.GoogleModels
import ai.koog.prompt.executor.clients.google.GoogleParams
import ai.koog.prompt.executor.clients.google.models.GoogleThinkingConfig
import ai.koog.prompt.executor.clients.mistralai.MistralAIModels
import ai.koog.prompt.executor.clients.openai.OpenAIChatParams
import ai.koog.prompt.executor.clients.openai.OpenAIModels
import ai.koog.prompt.executor.clients.openai.base.models.ReasoningEffort
import ai.koog.prompt.executor.clients.openrouter.OpenRouterModels
import ai.koog.prompt.executor.ollama.client.OllamaModels
import ai.koog.prompt.llm.LLMCapability
import ai.koog.prompt.llm.LLMProvider
import ai.koog.prompt.llm.LLModel
import ai.koog.prompt.params.LLMParams

/**
 * The curated model catalog: which ids each provider offers, their display
 * capabilities, and per-provider thinking-param construction. Definitions are
 * koog's own (ai.koog.prompt.executor.clients.<provider>.<Provider>Models).
 */
object Catalog {
    /** Capability definitions for a provider (empty for Custom). */
    fun definitions(kind: ProviderKind): List<LLModel> =
        when (kind) {
            ProviderKind.Anthropic -> AnthropicModels.models
            // Keep only the OpenAI models served by the Chat-Completions endpoint.
            ProviderKind.OpenAI ->
                OpenAIModels.models.filter {
                    it.supports(LLMCapability.OpenAIEndpoint.Completions)
                }
            ProviderKind.Google -> GoogleModels.models
            ProviderKind.DeepSeek -> DeepSeekModels.models
            ProviderKind.Dashscope -> DashscopeModels.models
            ProviderKind.Mistral -> MistralAIModels.models
            ProviderKind.OpenRouter -> OpenRouterModels.models
            ProviderKind.Ollama -> OllamaModels.models
            // Custom has no curated list; its model is built by customModel instead.
            ProviderKind.Custom -> emptyList()
        }
            // Only surface models that can chat AND call tools.
            .filter { it.supports(LLMCapability.Completion) && it.supports(LLMCapability.Tools) }

    /** The endpoint's default address, where a stable one exists (local providers only). */
    fun defaultBaseUrl(kind: ProviderKind): String? =
        when (kind) {
            ProviderKind.Ollama -> "http://localhost:11434"
            else -> null
        }

    fun info(kind: ProviderKind): ProviderInfo =
        ProviderInfo(
            kind = kind,
            label = kind.label,
            needsKey = kind.needsKey,
            custom = kind == ProviderKind.Custom,
            defaultBaseUrl = defaultBaseUrl(kind),
            models = definitions(kind).map {
                // The image and thinking flags come straight from koog's declared capabilities.
                ModelInfo(
                    id = it.id,
                    supportsImage = it.supports(LLMCapability.Vision.Image),
                    supportsThinking = it.supports(LLMCapability.Thinking),
                )
            },
        )

    /**
     * The stored Custom provider's freeform model as an LLModel. koog has no
     * definition for it, so build one from the user's capability toggles.
     * Custom is OpenAI-protocol, so the endpoint is Completions.
     */
    fun customModel(provider: Provider): LLModel =
        LLModel(
            provider = LLMProvider.OpenAI,
            id = provider.modelId,
            capabilities = buildList {
                // Completion and Tools are always present, matching the filter that definitions
                // applies to curated models.
                add(LLMCapability.Completion)
                add(LLMCapability.Tools)
                add(LLMCapability.Temperature)
                add(LLMCapability.OpenAIEndpoint.Completions)
                if (provider.supportsImage) add(LLMCapability.Vision.Image)
                if (provider.supportsThinking) add(LLMCapability.Thinking)
            },
            contextLength = 128_000,
            maxOutputTokens = 8_192,
        )

    /** Resolve the effective LLModel for a provider config, or throw a typed error. */
    fun model(provider: Provider): LLModel {
        // Custom skips the curated lookup, so any freeform id is accepted. Other kinds must match
        // a listed id or fail with unknown_model.
        if (provider.kind == ProviderKind.Custom) return customModel(provider)
        return definitions(provider.kind).firstOrNull { it.id == provider.modelId }
            ?: throw CoreException("unknown_model", provider.modelId)
    }

    /**
     * Per-provider thinking parameters. Thinking is only enabled when the model
     * declares KOOG LLMCapability.Thinking — unsupported models get plain params.
     * maxOutputTokens is clamped to a ceiling regardless of the profile.
     */
    fun params(
        model: LLModel,
        kind: ProviderKind,
        depth: ThinkingDepth?,
        maxTokens: Int = 4096,
    ): LLMParams {
        // A null depth disables thinking even on models that support it.
        val thinks = model.supports(LLMCapability.Thinking) && depth != null
        // Clamps the output ceiling. A model declaring 64_000 gets 32_000, and a model with no
        // declared maximum falls back to maxTokens (4096 by default).
        val out = (model.maxOutputTokens?.toInt() ?: maxTokens).coerceAtMost(32_000)
        return when (kind) {
            ProviderKind.Anthropic -> {
                // With thinking, max tokens is the budget plus 8000 of headroom;
                // a zero budget leaves thinking off.
                val budget = when (depth) {
                    ThinkingDepth.Standard -> 4_000
                    ThinkingDepth.Deep -> 16_000
                    else -> 0
                }
                val useThinking = thinks && budget > 0
                // Deep gives min(out, 24_000) with a 16_000 budget and Standard gives min(out,
                // 12_000). Fast or no depth gives a zero budget, so thinking stays off and the cap
                // is min(out, 8_000).
                AnthropicParams(
                    maxTokens = if (useThinking) minOf(out, budget + 8_000) else minOf(out, 8_000),
                    thinking = if (useThinking) AnthropicThinking.Enabled(budget) else null,
                )
            }
            ProviderKind.OpenAI, ProviderKind.Custom -> {
                // Fast maps to LOW, Standard to MEDIUM, and Deep to HIGH; without thinking the
                // effort stays null.
                val effort = if (!thinks) null else when (depth) {
                    ThinkingDepth.Standard -> ReasoningEffort.MEDIUM
                    ThinkingDepth.Fast -> ReasoningEffort.LOW
                    else -> ReasoningEffort.HIGH
                }
                OpenAIChatParams(reasoningEffort = effort)
            }
            ProviderKind.Google ->
                GoogleParams(
                    thinkingConfig = if (!thinks) null else GoogleThinkingConfig(
                        thinkingBudget = when (depth) {
                            // Fast still sends a config, but with a zero budget; Deep gets 16_000.
                            // Without thinking the whole config is null.
                            ThinkingDepth.Standard -> 4_000
                            ThinkingDepth.Fast -> 0
                            else -> 16_000
                        },
                    ),
                )
            else -> LLMParams()
        }
    }
}
