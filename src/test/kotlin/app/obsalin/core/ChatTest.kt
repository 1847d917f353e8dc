package app.obsalin.core

import ai.koog.agents.core.tools.ToolDescriptor
import ai.koog.prompt.Prompt
import ai.koog.prompt.dsl.ModerationResult
import ai.koog.prompt.executor.clients.LLMClient
import ai.koog.prompt.llm.LLMProvider
import ai.koog.prompt.llm.LLModel
import ai.koog.prompt.message.Message
import ai.koog.prompt.streaming.StreamFrame
import androidx.test.core.app.ApplicationProvider
import app.obsalin.android.AndroidEnv
import app.obsalin.stubs.LlmServer
import java.util.Collections
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The chat engine through Api.call, against the LLM stand-in (and a scripted client for the loop's branches). */
@RunWith(RobolectricTestRunner::class)
class ChatTest {
    private val server = LlmServer().start()
    private val dispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    private val events = Collections.synchronizedList(mutableListOf<CoreEvent>())

    /** When set, the app's factory hands out this client instead of the real one. */
    private var scripted: LLMClient? = null
    private val factory = object : LlmFactory {
        val real = KoogLlmFactory()
        override fun client(provider: Provider, apiKey: String?) = scripted ?: real.client(provider, apiKey)
        override fun model(provider: Provider) = real.model(provider)
    }
    private val media = MemoryMediaStore()
    private lateinit var core: FitnessCore
    private lateinit var providerId: String

    @Before
    fun setUp() {
        core = FitnessCore(
            androidStore(ApplicationProvider.getApplicationContext()), AndroidEnv(), MemorySecretStore(),
            media, NoNotifier(), factory, scope,
        )
        core.listen { events += it }
        run { start() }
        val draft = """{"kind":"custom","baseUrl":"${server.openAiUrl}","modelId":"stub","apiKey":"${server.key}","supportsImage":true}"""
        assertTrue(call("models.test", draft).contains("true"))
        providerId = field(call("models.save", draft), "id")
    }

    @After
    fun tearDown() {
        scope.cancel()
        dispatcher.close()
        core.store.driver.close()
        server.stop()
    }

    private fun <T> run(block: suspend FitnessCore.() -> T): T = runBlocking(dispatcher) { core.block() }
    private fun call(op: String, args: String = "{}") = run { Api.call(this, op, args) }
    private fun field(json: String, name: String) = Json.parseToJsonElement(json).jsonObject.getValue(name).jsonPrimitive.content

    /** Sends [text] through the bridge and waits for the answer to end; returns the conversation id. */
    private fun send(text: String, conversationId: String? = null): String {
        val id = conversationId?.let { "\"conversationId\":\"$it\"," } ?: ""
        val cid = field(call("chat.send", """{$id"text":${Json.encodeToString(String.serializer(), text)}}"""), "conversationId")
        settle(cid)
        return cid
    }

    private fun settle(cid: String) = run { withTimeout(20_000) { while (chat.isStreaming(cid)) delay(20) } }
    private fun answer(cid: String) = run { chat.view(cid) }.messages.last()
    private fun weights() = run { store.allWeights() }

    private fun scriptedClient(frames: suspend FlowCollector<StreamFrame>.() -> Unit) = object : LLMClient() {
        override suspend fun execute(prompt: Prompt, model: LLModel, tools: List<ToolDescriptor>): Message.Assistant = error("unused")
        override fun executeStreaming(prompt: Prompt, model: LLModel, tools: List<ToolDescriptor>) = flow(frames)
        override suspend fun moderate(prompt: Prompt, model: LLModel): ModerationResult = error("unused")
        override fun llmProvider() = LLMProvider.OpenAI
        override fun close() {}
    }

    @Test
    fun sendStreamsTheAnswerAndListsTheConversation() {
        val cid = send("hello coach")
        val a = answer(cid)
        assertEquals(MessageStatus.Done, a.message.status)
        assertEquals(listOf(Part.Text("You said: hello coach")), a.message.parts)
        assertTrue(events.any { it is CoreEvent.Stream && it.messageId == a.message.id })
        val view = run { chat.view(cid) }
        assertEquals(MessageRole.User, view.messages.first().message.role)
        assertEquals(providerId, view.model?.providerId)
        assertTrue(call("chat.list", """{"query":""}""").contains("You said: hello coach"))
        assertTrue(call("chat.list", """{"query":"coach"}""").contains(cid))
        assertFalse(call("chat.list", """{"query":"nothing like it"}""").contains(cid))
    }

    @Test
    fun aWritingToolGivesItsCardAndUndo() {
        val cid = send("I weigh 80 now\ncall add_weight {\"weight_kg\": 80}")
        val a = answer(cid)
        val card = a.message.parts.filterIsInstance<Part.RecordCard>().single()
        assertEquals(Part.ToolProgress("add_weight"), a.message.parts.first())
        assertEquals("weight_record", card.table)
        assertEquals(listOf(CardState(card.changeId, UndoState.Available)), a.cards)
        assertEquals(80.0, weights().single().weightKg, 0.0)
        call("chat.undo", """{"id":"${card.changeId}"}""")
        assertTrue(weights().isEmpty())
        assertEquals(UndoState.Undone, answer(cid).cards.single().state)
    }

    @Test
    fun retryAsksAboutRecordsThenKeepsOrUndoesThem() {
        val cid = send("call add_weight {\"weight_kg\": 81}")
        val refused = runCatching { call("chat.retry", """{"conversationId":"$cid"}""") }.exceptionOrNull()
        assertEquals("has_records", (refused as CoreException).code)
        call("chat.retry", """{"conversationId":"$cid","undoRecords":false}""").also { settle(cid) }
        assertEquals(2, weights().size)
        val kept = weights().map { it.id }
        call("chat.retry", """{"conversationId":"$cid","undoRecords":true}""").also { settle(cid) }
        assertEquals(2, weights().size)
        assertEquals(1, weights().count { it.id in kept })
        assertEquals(2, run { chat.view(cid) }.messages.size)
    }

    @Test
    fun renameAndDeleteWithItsMedia() {
        runBlocking { media.write("media/p.jpg", byteArrayOf(1, 2, 3)) }
        val photo = """{"text":"my squat","attachments":[{"kind":"photo","mime":"image/jpeg","path":"media/p.jpg"}]}"""
        val first = runCatching { call("chat.send", photo) }.exceptionOrNull()
        assertEquals("media_notice_required", (first as CoreException).code)
        call("settings.set", """{"key":"media_notice_seen","value":"true"}""")
        val cid = field(call("chat.send", photo), "conversationId").also { settle(it) }
        assertEquals(1, run { chat.view(cid) }.messages.first().message.attachments.size)
        call("chat.rename", """{"id":"$cid","title":"Squat form"}""")
        assertEquals("Squat form", run { chat.list("") }.single().conversation.title)
        call("chat.delete", """{"id":"$cid"}""")
        assertTrue(run { chat.list("") }.isEmpty())
        assertTrue(runBlocking { media.list() }.isEmpty())
    }

    @Test
    fun setupGenerationSavesADraftPlan() {
        val plan = """{"name":"Starter","weekly_target":3,"assumptions":"3 sessions a week","days":[{"name":"Day A","exercises":[]}]}"""
        val goal = Json.encodeToString(String.serializer(), "get stronger\ncall save_plan_draft $plan")
        call("setup.complete", """{"profile":{"sex":"male","birthYear":1990,"heightCm":180,"experience":"novice"},"goal":$goal}""")
        run { setup.join() }
        val job = run { setup.current() }!!
        assertEquals(JobStatus.Succeeded, job.status)
        assertEquals(job.planId, run { plans.draft() }?.id)
        val card = answer(job.conversationId!!).message.parts.filterIsInstance<Part.DraftCard>().single()
        assertEquals("Starter", card.name)
    }

    // ---- the loop's branches ----

    @Test
    fun aToolErrorGoesBackToTheModel() {
        val a = answer(send("call add_weight {\"weight_kg\": 5}")).message
        assertEquals(MessageStatus.Done, a.status)
        assertTrue(a.parts.none { it is Part.RecordCard })
        assertTrue((a.parts.last() as Part.Text).text.contains("bad_weight"))
        assertTrue(weights().isEmpty())
    }

    @Test
    fun theRoundLimitEndsWithANotice() {
        scripted = scriptedClient { emit(StreamFrame.ToolCallComplete("c1", "read_weights", "{}")); emit(StreamFrame.End()) }
        val a = answer(send("read my weights forever")).message
        assertEquals(MessageStatus.Done, a.status)
        assertEquals(Part.Notice("tool_limit", "read_weights"), a.parts.last())
        assertEquals(10, a.parts.count { it is Part.ToolProgress })
    }

    @Test
    fun providerFailuresEndAsFailedWithARedactedNotice() {
        val ref = "provider:$providerId"
        run { secrets.put(ref, "wrong-secret", false) }
        val failed = answer(send("hello")).message
        assertEquals(MessageStatus.Failed, failed.status)
        val notice = failed.parts.single() as Part.Notice
        assertTrue(notice.detail.isNotEmpty() && !notice.detail.contains("wrong-secret"))
        run { secrets.remove(ref) }
        assertEquals(Part.Notice("error", "api_key_missing"), answer(send("hello")).message.parts.single())
    }

    @Test
    fun stopKeepsThePartialAnswerAndLeavingInterrupts() {
        scripted = scriptedClient { emit(StreamFrame.TextDelta("Half an ans")); awaitCancellation() }
        val cid = field(call("chat.send", """{"text":"talk"}"""), "conversationId")
        run { withTimeout(20_000) { while (events.none { it is CoreEvent.Stream && it.conversationId == cid }) delay(20) } }
        call("chat.stop", """{"id":"$cid"}""")
        val stopped = answer(cid).message
        assertEquals(MessageStatus.Stopped, stopped.status)
        assertEquals(listOf(Part.Text("Half an ans")), stopped.parts)
        assertFalse(run { chat.isStreaming(cid) })
        call("chat.send", """{"conversationId":"$cid","text":"again"}""")
        call("chat.interruptAll")
        assertEquals(MessageStatus.Interrupted, answer(cid).message.status)
    }
}
