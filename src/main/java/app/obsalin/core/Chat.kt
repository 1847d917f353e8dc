package app.obsalin.core

import ai.koog.prompt.Prompt
import ai.koog.prompt.executor.clients.LLMClient
import ai.koog.prompt.llm.LLMCapability
import ai.koog.prompt.llm.LLModel
import ai.koog.prompt.message.AttachmentContent
import ai.koog.prompt.message.AttachmentSource
import ai.koog.prompt.message.Message
import ai.koog.prompt.message.MessagePart
import ai.koog.prompt.message.RequestMetaInfo
import ai.koog.prompt.message.ResponseMetaInfo
import ai.koog.prompt.streaming.StreamFrame
import ai.koog.prompt.streaming.toStreamFrames
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The ^ anchor works because markers are stripped per line, before the lines are joined.
 */
private val LINE_MARK = Regex("^\\s*(#{1,6}\\s+|[-*+]\\s+|\\d+[.)]\\s+|>\\s?)")
private val INLINE_MARK = Regex("\\*\\*|__|`")
private val LINK = Regex("\\[([^\\]]*)\\]\\([^)]*\\)")
private val SPACES = Regex("\\s+")

/**
 * The plain form of an answer: markdown stripped, on one line.
 */
fun plainPreview(markdown: String): String =
    markdown.lines()
        .joinToString(" ") { it.replace(LINE_MARK, "") }
        .replace(LINK, "$1")
        .replace(INLINE_MARK, "")
        .replace(SPACES, " ")
        .trim()

/**
 * The coach chat: conversations, messages and the agent loop that streams an answer, runs the
 * tools the model calls and feeds their results back until the model answers in text.
 */
public class Chat internal constructor(private val core: FitnessCore) {

    private val store get() = core.store

    /** The running answer of each conversation. */
    private val jobs = ConcurrentHashMap<String, Job>()

    /** Conversations whose answer was stopped on request, not interrupted. */
    private val stopping = ConcurrentHashMap.newKeySet<String>()

    public fun isStreaming(id: String): Boolean = jobs[id]?.isActive == true

    // ------------------ conversations ------------------

    private fun conversation(title: String, providerId: String?): Conversation {
        val now = core.now()
        return Conversation(core.env.newId(), title, providerId, now, now)
    }

    public suspend fun create(title: String, providerId: String?): Conversation {
        val c = conversation(title, providerId)
        store.write { store.putConversation(c) }
        return c
    }

    /** Conversations, latest first, each with the plain text of its latest answer. */
    public suspend fun list(query: String): List<ConversationItem> {
        val q = query.trim()
        val ids = if (q.isEmpty()) null else store.searchConversationIds(q).toSet()
        return store.conversations().filter { ids == null || it.id in ids }.map { c ->
            val answer = store.messages(c.id).lastOrNull { it.role == MessageRole.Assistant && textOf(it).isNotEmpty() }
            ConversationItem(c, answer?.let { plainPreview(textOf(it)) } ?: "")
        }
    }

    public suspend fun view(id: String): ConversationView {
        val c = store.conversation(id) ?: throw CoreException("not_found")
        val messages = store.messages(id)
        val provider = core.models.resolve(c.modelRef)
        return ConversationView(
            conversation = c,
            streaming = isStreaming(id),
            model = core.models.usable().firstOrNull { it.providerId == provider?.id },
            lastAssistantId = messages.lastOrNull { it.role == MessageRole.Assistant }?.id,
            messages = messages.map { m ->
                MessageView(m, m.parts.filterIsInstance<Part.RecordCard>().map { CardState(it.changeId, core.changes.state(it.changeId)) })
            },
        )
    }

    public suspend fun rename(id: String, title: String) {
        val clean = title.trim()
        if (clean.isEmpty()) throw CoreException("bad_title")
        store.conversation(id) ?: throw CoreException("not_found")
        store.write { store.renameConversation(id, clean) }
        core.changed("conversations")
    }

    /** Deletes the conversation with its messages, their change records and its media files. */
    public suspend fun delete(id: String) {
        stop(id)
        val files = store.conversationFiles(id)
        store.write {
            store.messages(id).forEach { store.deleteChangesOf(it.id) }
            store.deleteConversation(id)
        }
        files.forEach { core.media.delete(it) }
        core.changed("conversations", "messages")
    }

    public suspend fun setModel(conversationId: String, providerId: String) {
        store.conversation(conversationId) ?: throw CoreException("not_found")
        if (core.models.usable().none { it.providerId == providerId }) throw CoreException("model_not_usable")
        store.write { store.setConversationModel(conversationId, providerId) }
        core.changed("conversations")
    }

    /** When to take frames from a video: one a second, at most [MAX_FRAMES], each in the middle of its slice. */
    public fun frameTimes(durationMs: Long): List<Long> {
        if (durationMs <= 0) return listOf(0L)
        val n = (durationMs / 1000).coerceIn(1, MAX_FRAMES.toLong())
        return (0 until n).map { durationMs * (2 * it + 1) / (2 * n) }
    }

    // ------------------ sending ------------------

    /** Stores the user message and an empty answer, then streams the answer on the core's scope. */
    internal suspend fun send(input: SendInput): SendResult {
        val text = input.text.trim()
        if (text.isEmpty() && input.attachments.isEmpty()) throw CoreException("empty_message")
        if (input.attachments.isNotEmpty() && !core.settings().mediaNoticeSeen) throw CoreException("media_notice_required")
        val existing = input.conversationId?.let { store.conversation(it) ?: throw CoreException("not_found") }
        if (existing != null && isStreaming(existing.id)) throw CoreException("busy")
        val provider = core.models.resolve(input.modelRef ?: existing?.modelRef) ?: throw CoreException("no_model")
        if (input.attachments.isNotEmpty() && !core.llm.model(provider).supports(LLMCapability.Vision.Image)) {
            throw CoreException("model_no_image")
        }
        val c = existing ?: conversation(text.lineSequence().first().take(40).ifEmpty { input.attachments[0].kind.wire }, provider.id)
        val attachments = input.attachments.map { Attachment(core.env.newId(), it.kind, it.mime, it.path, it.durationMs, it.frames) }
        val user = ChatMessage(
            id = core.env.newId(),
            conversationId = c.id,
            role = MessageRole.User,
            status = MessageStatus.Done,
            createdAt = core.now(),
            parts = attachments.map { Part.AttachmentRef(it.id) } + listOfNotNull(text.takeIf { it.isNotEmpty() }?.let { Part.Text(it) }),
            attachments = attachments,
        )
        val answer = answerOf(c.id, provider, input.depth)
        store.write {
            if (existing == null) store.putConversation(c) else store.touchConversation(c.id, core.now())
            store.putMessage(user)
            store.putMessage(answer)
        }
        core.changed("conversations", "messages")
        start(provider, answer)
        return SendResult(c.id, user.id, answer.id)
    }

    /**
     * Answers the last user message again in place of its answer. When that answer changed records
     * the caller must choose: [undoRecords] true undoes them first, false keeps them.
     */
    internal suspend fun retry(conversationId: String, undoRecords: Boolean?): SendResult {
        val c = store.conversation(conversationId) ?: throw CoreException("not_found")
        if (isStreaming(c.id)) throw CoreException("busy")
        val messages = store.messages(c.id)
        val user = messages.lastOrNull { it.role == MessageRole.User } ?: throw CoreException("nothing_to_retry")
        val old = messages.drop(messages.indexOf(user) + 1).filter { it.role == MessageRole.Assistant }
        val undoable = old.flatMap { store.changesOf(it.id) }.filter { core.changes.state(it) == UndoState.Available }
        if (undoable.isNotEmpty() && undoRecords == null) throw CoreException("has_records")
        val provider = core.models.resolve(c.modelRef) ?: throw CoreException("no_model")
        if (undoRecords == true) undoable.reversed().forEach { core.changes.undo(it.id) }
        val answer = answerOf(c.id, provider, old.lastOrNull()?.thinkingDepth)
        store.write {
            old.forEach { store.deleteChangesOf(it.id); store.deleteMessage(it.id) }
            store.touchConversation(c.id, core.now())
            store.putMessage(answer)
        }
        core.changed("conversations", "messages")
        start(provider, answer)
        return SendResult(c.id, user.id, answer.id)
    }

    private fun answerOf(conversationId: String, provider: Provider, depth: ThinkingDepth?) = ChatMessage(
        id = core.env.newId(),
        conversationId = conversationId,
        role = MessageRole.Assistant,
        status = MessageStatus.Streaming,
        modelId = provider.modelId,
        thinkingDepth = depth,
        createdAt = core.now(),
        parts = emptyList(),
    )

    private fun start(provider: Provider, answer: ChatMessage) {
        val cid = answer.conversationId
        // ATOMIC: a job cancelled before it runs still stores its answer as interrupted.
        jobs[cid] = core.scope.launch(start = CoroutineStart.ATOMIC) { stream(provider, answer) }
    }

    /** Runs the loop for [answer] and stores how it ended: done, failed, stopped or interrupted. */
    private suspend fun stream(provider: Provider, answer: ChatMessage) {
        val cid = answer.conversationId
        var latest = emptyList<Part>()
        val outcome = try {
            val model = core.llm.model(provider)
            runLoop(provider, model, answer.thinkingDepth, prompt(cid, answer.id, model), ToolContext(answer.id, core.language())) { parts, tool ->
                latest = parts
                core.emit(CoreEvent.Stream(cid, answer.id, parts, tool))
            }
        } catch (e: CancellationException) {
            withContext(NonCancellable) {
                finish(answer, LoopOutcome(latest, if (stopping.remove(cid)) MessageStatus.Stopped else MessageStatus.Interrupted))
            }
            throw e
        } catch (e: Throwable) {
            LoopOutcome(listOf(Part.Notice("error", Models.describe(e))), MessageStatus.Failed)
        }
        finish(answer, outcome)
    }

    private suspend fun finish(answer: ChatMessage, outcome: LoopOutcome) {
        store.write { store.putMessage(answer.copy(status = outcome.status, parts = outcome.parts)) }
        jobs.remove(answer.conversationId)
        core.changed("messages", "conversations")
    }

    /** The system prompt with the current data and any stored summary, then the conversation. */
    private suspend fun prompt(conversationId: String, answerId: String, model: LLModel): List<Message> {
        val c = store.conversation(conversationId) ?: throw CoreException("not_found")
        val summary = c.summary?.let { "\n\n# Summary of the earlier conversation\n$it" } ?: ""
        val system = Prompts.SYSTEM + "\n\n# Current data\n" + Prompts.context(core) + summary
        val images = model.supports(LLMCapability.Vision.Image)
        val history = store.messages(conversationId)
            .filter { it.id != answerId && (c.summary == null || c.summaryUntil == null || it.createdAt > c.summaryUntil) }
            .mapNotNull { m ->
                val at = Instant.fromEpochMilliseconds(m.createdAt)
                if (m.role == MessageRole.Assistant) {
                    textOf(m).takeIf { it.isNotEmpty() }?.let { Message.Assistant(it, ResponseMetaInfo(at)) }
                } else {
                    val parts = m.parts.flatMap<Part, MessagePart.RequestPart> { p ->
                        when (p) {
                            is Part.Text -> listOf(MessagePart.Text(p.text))
                            is Part.AttachmentRef -> m.attachments.firstOrNull { it.id == p.attachmentId }
                                ?.takeIf { images }?.let { media(it) }.orEmpty()
                            else -> emptyList()
                        }
                    }
                    parts.takeIf { it.isNotEmpty() }?.let { Message.User(it, RequestMetaInfo(at)) }
                }
            }
        return listOf(Message.System(system, RequestMetaInfo(Instant.fromEpochMilliseconds(core.now())))) + history
    }

    /** A photo as one image; a video as its frames, each after a line giving its time. */
    private suspend fun media(a: Attachment): List<MessagePart.RequestPart> =
        if (a.kind == AttachmentKind.Photo) listOfNotNull(image(a.filePath, a.mime))
        else a.frames.flatMap { f ->
            image(f.filePath, "image/jpeg")?.let { listOf(MessagePart.Text("Video frame at %.1fs".format(f.timeMs / 1000.0)), it) }.orEmpty()
        }

    private suspend fun image(path: String, mime: String): MessagePart.Attachment? =
        core.media.read(path)?.let {
            MessagePart.Attachment(AttachmentSource.Image(AttachmentContent.Binary.Bytes(it), mime.substringAfter('/'), mime))
        }

    private fun textOf(m: ChatMessage): String =
        m.parts.filterIsInstance<Part.Text>().map { it.text.trim() }.filter { it.isNotEmpty() }.joinToString("\n\n")

    // ------------------ the loop ------------------

    /**
     * Streams the model's answer to [messages], running each tool it calls and handing the results
     * back, until it answers without tool calls or [MAX_ROUNDS] rounds of tools have run. [onUpdate]
     * gets the parts so far and the tool now running. Provider failures end as Failed with a notice;
     * cancellation is passed on.
     */
    internal suspend fun runLoop(
        provider: Provider,
        model: LLModel,
        depth: ThinkingDepth?,
        messages: List<Message>,
        ctx: ToolContext,
        onUpdate: (List<Part>, String?) -> Unit,
    ): LoopOutcome {
        val parts = mutableListOf<Part>()
        var key: String? = null
        var client: LLMClient? = null
        try {
            key = provider.secretRef?.let { core.secrets.get(it) }
            // A provider whose key is gone (e.g. a session-only key after a restart) fails here
            // with api_key_missing.
            val llm = core.llm.client(provider, key).also { client = it }
            val history = messages.toMutableList()
            val params = Catalog.params(model, provider.kind, depth)
            val tools = core.tools.available().map { it.descriptor }
            var lastTool = ""
            repeat(MAX_ROUNDS) {
                val text = StringBuilder()
                var textAt = -1
                val reasoning = mutableListOf<MessagePart.Reasoning>()
                val calls = mutableListOf<MessagePart.Tool.Call>()
                fun addText(s: String) {
                    if (s.isEmpty()) return
                    text.append(s)
                    if (textAt < 0) { textAt = parts.size; parts += Part.Text("") }
                    parts[textAt] = Part.Text(text.toString())
                    onUpdate(parts.toList(), null)
                }
                val prompt = Prompt(history, "chat", params)
                // Koog 1.1.1's OllamaClient.executeStreaming leaves the tools out of its request, so an
                // Ollama request with tools is answered through execute and handed on as frames.
                val frames = if (provider.kind == ProviderKind.Ollama && tools.isNotEmpty()) {
                    llm.execute(prompt, model, tools).toStreamFrames().asFlow()
                } else llm.executeStreaming(prompt, model, tools)
                frames.collect { frame ->
                    when (frame) {
                        is StreamFrame.TextDelta -> addText(frame.text)
                        // Only for a client that sends the text whole, without deltas.
                        is StreamFrame.TextComplete -> if (text.isEmpty()) addText(frame.text)
                        is StreamFrame.ReasoningComplete ->
                            reasoning += MessagePart.Reasoning(frame.content, frame.summary, frame.encrypted, frame.id)
                        is StreamFrame.ToolCallComplete -> calls += MessagePart.Tool.Call(frame.id, frame.name, frame.content)
                        else -> {}
                    }
                }
                if (calls.isEmpty()) return LoopOutcome(parts.toList(), MessageStatus.Done)
                val said = if (text.isEmpty()) emptyList() else listOf(MessagePart.Text(text.toString()))
                val content: List<MessagePart.ResponsePart> = reasoning + said + calls
                history += Message.Assistant(content, ResponseMetaInfo(Instant.fromEpochMilliseconds(core.now())))
                val results = calls.map { call ->
                    parts += Part.ToolProgress(call.tool)
                    onUpdate(parts.toList(), call.tool)
                    val out = core.tools.execute(ctx, call.tool, call.args)
                    parts += out.parts
                    onUpdate(parts.toList(), null)
                    lastTool = call.tool
                    MessagePart.Tool.Result(call.id, call.tool, out.output, out.isError)
                }
                history += Message.User(results, RequestMetaInfo(Instant.fromEpochMilliseconds(core.now())))
            }
            parts += Part.Notice("tool_limit", lastTool)
            return LoopOutcome(parts.toList(), MessageStatus.Done)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            parts += Part.Notice("error", Models.describe(e, key))
            return LoopOutcome(parts.toList(), MessageStatus.Failed)
        } finally {
            client?.close()
        }
    }

    // ------------------ stopping ------------------

    /** Stops the conversation's answer; it is kept with status Stopped. */
    public suspend fun stop(id: String) {
        val job = jobs[id] ?: return
        stopping += id
        job.cancelAndJoin()
        stopping -= id
    }

    /** Stops every answer, e.g. before all data is cleared. */
    public suspend fun stopAll() {
        jobs.keys.toList().forEach { stop(it) }
    }

    /** Ends every answer as Interrupted, e.g. when the app leaves the foreground. */
    public suspend fun interruptAll() {
        jobs.values.toList().forEach { it.cancelAndJoin() }
    }

    /** At start: answers left Streaming by an earlier run become Interrupted. */
    public suspend fun markInterrupted() {
        val left = store.messageIdsWithStatus(MessageStatus.Streaming).filter { !isStreaming(it.second) }
        if (left.isEmpty()) return
        store.write { left.forEach { store.setMessageStatus(it.first, MessageStatus.Interrupted) } }
        core.changed("messages")
    }

    private companion object {
        const val MAX_ROUNDS = 10
        const val MAX_FRAMES = 8
    }
}
