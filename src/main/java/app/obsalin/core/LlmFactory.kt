package app.obsalin.core

import ai.koog.prompt.executor.clients.LLMClient
import ai.koog.prompt.llm.LLModel

/** Builds Koog clients/models for a user-chosen provider. */
interface LlmFactory {
    @Throws(CoreException::class)
    fun client(provider: Provider, apiKey: String?): LLMClient

    @Throws(CoreException::class)
    fun model(provider: Provider): LLModel
}
