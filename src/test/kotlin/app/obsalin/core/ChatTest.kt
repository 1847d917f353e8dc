package app.obsalin.core

import ai.koog.agents.core.tools.ToolDescriptor
import ai.koog.prompt.Prompt
import ai.koog.prompt.dsl.ModerationResult
import ai.koog.prompt.executor.clients.LLMClient
import ai.koog.prompt.llm.LLMProvider
import ai.koog.prompt.llm.LLModel
import ai.koog.prompt.message.Message
import ai.koog.prompt.streaming.StreamFrame
import app.obsalin.stubs.LlmServer
import java.util.Collections
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** The chat engine's branches through Api.call, against the LLM stand-in and a scripted client. */
class ChatTest : CoreBase() {
    private val server = LlmServer().start()
    /**
     * The list is synchronized because events are added by the core's listener while the test
     * thread reads them.
     */
    private val events = Collections.synchronizedList(mutableListOf<CoreEvent>())

    /** When set, the app's factory hands out this client instead of the real one. */
    private var scripted: LLMClient? = null
    /**
     * Only client is switched; model always comes from the real factory, even when a scripted
     * client is in use.
     */
    private val factory = object : LlmFactory {
        val real = KoogLlmFactory()
        // scripted is read on each call, so setting it inside a test affects every client
        // requested after that.
        override fun client(provider: Provider, apiKey: String?) = scripted ?: real.client(provider, apiKey)
        override fun model(provider: Provider) = real.model(provider)
    }
    private lateinit var providerId: String

    override fun llm(): LlmFactory = factory

    @Before
    fun saveModel() {
        // The listener is registered before any op so that no event is missed.
        core.listen { events += it }
        val draft = """{"kind":"custom","baseUrl":"${server.openAiUrl}","modelId":"stub","apiKey":"${server.key}"}"""
        assertTrue(call("models.test", draft).contains("true"))
        providerId = field(call("models.save", draft), "id")
    }

    @After
    fun stop() = server.stop()

    /** Sends [text] through the bridge and waits for the answer to end; returns the conversation id. */
    private fun send(text: String, modelRef: String? = null): String {
        // The modelRef key is spliced in only when given, keeping the arguments valid JSON either
        // way.
        val ref = modelRef?.let { ""","modelRef":"$it"""" } ?: ""
        // The text goes through Json.encodeToString so that quotes and newlines in it are escaped.
        val cid = field(call("chat.send", """{"text":${Json.encodeToString(String.serializer(), text)}$ref}"""), "conversationId")
        settle(cid)
        return cid
    }

    /**
     * Polls every 20 ms on the core's dispatcher; withTimeout throws if streaming has not ended
     * after 20 s.
     */
    private fun settle(cid: String) = run { withTimeout(20_000) { while (chat.isStreaming(cid)) delay(20) } }
    private fun answer(cid: String) = run { chat.view(cid) }.messages.last()
    private fun weights() = run { store.allWeights() }

    /**
     * Only executeStreaming is implemented, so any call to execute or moderate fails the test.
     */
    private fun scriptedClient(frames: suspend FlowCollector<StreamFrame>.() -> Unit) = object : LLMClient() {
        override suspend fun execute(prompt: Prompt, model: LLModel, tools: List<ToolDescriptor>): Message.Assistant = error("unused")
        override fun executeStreaming(prompt: Prompt, model: LLModel, tools: List<ToolDescriptor>) = flow(frames)
        override suspend fun moderate(prompt: Prompt, model: LLModel): ModerationResult = error("unused")
        override fun llmProvider() = LLMProvider.OpenAI
        override fun close() {}
    }

    @Test
    fun aToolErrorGoesBackToTheModel() {
        // A weight of 5 is refused as bad_weight and the error goes back to the model. The answer
        // still ends Done, with the code in its text and no record card.
        val a = answer(send("call add_weight {\"weight_kg\": 5}")).message
        assertEquals(MessageStatus.Done, a.status)
        assertTrue(a.parts.none { it is Part.RecordCard })
        assertTrue((a.parts.last() as Part.Text).text.contains("bad_weight"))
        assertTrue(weights().isEmpty())
    }

    @Test
    fun anOllamaModelIsOfferedTheTools() {
        val ollama = """{"kind":"ollama","baseUrl":"${server.baseUrl}","modelId":"${Catalog.definitions(ProviderKind.Ollama).first().id}"}"""
        assertTrue(call("models.test", ollama).contains("true"))
        val a = answer(send("call add_weight {\"weight_kg\": 70.5}", field(call("models.save", ollama), "id"))).message
        assertTrue(a.parts.any { it is Part.RecordCard })
        assertEquals(70.5, weights().single().weightKg, 0.0)
    }

    @Test
    fun theRoundLimitEndsWithANotice() {
        // The scripted client asks for the same tool on every round, so the engine stops at its
        // limit: ten tool progress parts, then a tool_limit notice.
        scripted = scriptedClient { emit(StreamFrame.ToolCallComplete("c1", "read_weights", "{}")); emit(StreamFrame.End()) }
        val a = answer(send("read my weights forever")).message
        assertEquals(MessageStatus.Done, a.status)
        assertEquals(Part.Notice("tool_limit", "read_weights"), a.parts.last())
        assertEquals(10, a.parts.count { it is Part.ToolProgress })
    }

    @Test
    fun providerFailuresEndAsFailedWithARedactedNotice() {
        val ref = "provider:$providerId"
        // Overwrites the stored key with a wrong one so the provider refuses; the notice detail
        // must not contain that secret.
        run { secrets.put(ref, "wrong-secret", false) }
        val failed = answer(send("hello")).message
        assertEquals(MessageStatus.Failed, failed.status)
        val notice = failed.parts.single() as Part.Notice
        assertTrue(notice.detail.isNotEmpty() && !notice.detail.contains("wrong-secret"))
        // With no key stored at all, the failure notice is api_key_missing.
        run { secrets.remove(ref) }
        assertEquals(Part.Notice("error", "api_key_missing"), answer(send("hello")).message.parts.single())
    }

    @Test
    fun leavingInterruptsTheAnswerAndKeepsItsPart() {
        // The client emits a partial delta, then suspends until cancelled, so the answer keeps
        // streaming until it is interrupted.
        scripted = scriptedClient { emit(StreamFrame.TextDelta("Half an ans")); awaitCancellation() }
        val cid = field(call("chat.send", """{"text":"talk"}"""), "conversationId")
        // Waits for the first stream event of this conversation so the interrupt lands mid-answer.
        run { withTimeout(20_000) { while (events.none { it is CoreEvent.Stream && it.conversationId == cid }) delay(20) } }
        call("chat.interruptAll")
        val interrupted = answer(cid).message
        assertEquals(MessageStatus.Interrupted, interrupted.status)
        assertEquals(listOf(Part.Text("Half an ans")), interrupted.parts)
        assertFalse(run { chat.isStreaming(cid) })
    }
}
