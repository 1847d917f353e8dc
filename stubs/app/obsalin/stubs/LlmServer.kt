/*
 * Answers by a fixed rule instead of a model: openAi or ollama reads the request's messages into
 * Turns, reply picks a Text or Calls, and the handler writes it in that protocol's shape, whole or
 * streamed in word pieces. Each request runs on a daemon thread from a cached pool.
 */
package app.obsalin.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Stand-in for the LLM providers the app reaches at a user-given base URL, on 127.0.0.1:
 * the OpenAI chat-completions protocol (the Custom provider; base URL [openAiUrl], plain and
 * `stream: true` SSE replies, tool calls; a wrong or missing Bearer [key] gets 401) and Ollama's
 * /api/chat (base URL [baseUrl], plain and streamed NDJSON; Ollama takes no key).
 * Each reply is computed from the request: a line `call TOOL {json}` in the latest user text calls
 * that offered tool with those arguments; after tool results it reports them; else it answers
 * from the user's words.
 */
class LlmServer(val key: String = "stub-key") {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"
    val openAiUrl: String get() = "$baseUrl/v1"

    fun start(): LlmServer = apply {
        server.createContext("/") { handle(it) }
        server.executor = Executors.newCachedThreadPool { Thread(it, "llm-stub").apply { isDaemon = true } }
        server.start()
    }

    fun stop() = server.stop(0)

    private sealed interface Reply
    private class Text(val text: String) : Reply
    private class Calls(val calls: List<Pair<String, JsonObject>>) : Reply

    /** One message reduced to what the reply rule reads; [calls] holds (call id, tool name). */
    private class Turn(val role: String, val text: String, val calls: List<Pair<String, String>> = emptyList(), val callId: String? = null)

    private fun reply(turns: List<Turn>, offered: Set<String>): Reply {
        val lastUser = turns.indexOfLast { it.role == "user" && it.text.isNotBlank() }
        val results = turns.drop(lastUser + 1).filter { it.role == "tool" }
        if (results.isNotEmpty()) {
            val calls = turns.lastOrNull { it.calls.isNotEmpty() }?.calls.orEmpty()
            return Text(results.mapIndexed { i, r ->
                val name = calls.firstOrNull { it.first == r.callId }?.second ?: calls.getOrNull(i)?.second ?: "tool"
                "$name returned: ${r.text}"
            }.joinToString("\n", "Done.\n"))
        }
        val text = turns.getOrNull(lastUser)?.text.orEmpty()
        val asked = text.lines().mapNotNull { line ->
            val m = CALL.find(line) ?: return@mapNotNull null
            val args = runCatching { Json.parseToJsonElement(m.groupValues[2]).jsonObject }.getOrNull() ?: return@mapNotNull null
            m.groupValues[1] to args
        }
        if (asked.isEmpty()) return Text("You said: ${text.trim()}")
        val missing = asked.map { it.first }.filter { it !in offered }
        if (missing.isNotEmpty()) return Text("No tool named ${missing.joinToString()} is offered.")
        return Calls(asked)
    }

    private fun handle(ex: HttpExchange) = try {
        val path = ex.requestURI.path
        when {
            ex.requestMethod != "POST" -> send(ex, 405, error("method not allowed"))
            path.endsWith("/chat/completions") -> openAi(ex)
            path == "/api/chat" -> ollama(ex)
            else -> send(ex, 404, error("no route $path"))
        }
    } catch (e: Exception) {
        runCatching { send(ex, 400, error(e.message ?: "bad request")) }
    } finally {
        ex.close()
    }

    private fun openAi(ex: HttpExchange) {
        if (ex.requestHeaders.getFirst("Authorization") != "Bearer $key") {
            return send(ex, 401, error("Incorrect API key provided"))
        }
        val req = Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject
        val model = req.str("model")
        val turns = req.getValue("messages").jsonArray.map { m ->
            val o = m.jsonObject
            Turn(
                o.str("role"),
                when (val c = o["content"]) {
                    is JsonArray -> c.joinToString("\n") { it.jsonObject.str("text") }
                    is JsonPrimitive -> c.contentOrNull.orEmpty()
                    else -> ""
                },
                (o["tool_calls"] as? JsonArray).orEmpty().map {
                    it.jsonObject.str("id") to it.jsonObject.getValue("function").jsonObject.str("name")
                },
                o["tool_call_id"]?.jsonPrimitive?.contentOrNull,
            )
        }
        val offered = (req["tools"] as? JsonArray).orEmpty().map { it.jsonObject.getValue("function").jsonObject.str("name") }.toSet()
        val reply = reply(turns, offered)
        val id = "chatcmpl-" + UUID.randomUUID()
        val finish = if (reply is Calls) "tool_calls" else "stop"
        fun toolCalls(stream: Boolean) = buildJsonArray {
            (reply as Calls).calls.forEachIndexed { i, (name, args) ->
                add(buildJsonObject {
                    if (stream) put("index", i)
                    put("id", "call_${UUID.randomUUID()}")
                    put("type", "function")
                    putJsonObject("function") { put("name", name); put("arguments", args.toString()) }
                })
            }
        }
        fun chunk(choices: JsonArray, usage: Boolean = false) = buildJsonObject {
            put("id", id); put("object", "chat.completion.chunk"); put("created", now()); put("model", model)
            put("choices", choices)
            if (usage) putJsonObject("usage") { put("prompt_tokens", 1); put("completion_tokens", 1); put("total_tokens", 2) }
        }
        fun choice(delta: JsonObject, finishReason: String?) = buildJsonArray {
            add(buildJsonObject { put("index", 0); put("delta", delta); put("finish_reason", finishReason) })
        }
        if (req["stream"]?.jsonPrimitive?.booleanOrNull != true) {
            return send(ex, 200, buildJsonObject {
                put("id", id); put("object", "chat.completion"); put("created", now()); put("model", model)
                putJsonArray("choices") {
                    add(buildJsonObject {
                        put("index", 0)
                        putJsonObject("message") {
                            put("role", "assistant")
                            // With tool calls the message carries no content key at all, where the
                            // OpenAI API sends content as null.
                            if (reply is Text) put("content", reply.text) else put("tool_calls", toolCalls(false))
                        }
                        put("finish_reason", finish)
                    })
                }
                // Token counts are fixed at 1, 1 and 2 here rather than counted from the text as
                // the OpenAI API does.
                putJsonObject("usage") { put("prompt_tokens", 1); put("completion_tokens", 1); put("total_tokens", 2) }
            })
        }
        stream(ex, "text/event-stream") { emit ->
            when (reply) {
                is Text -> words(reply.text).forEach {
                    emit("data: " + chunk(choice(buildJsonObject { put("role", "assistant"); put("content", it) }, null)) + "\n\n")
                }
                is Calls -> emit("data: " + chunk(choice(buildJsonObject { put("role", "assistant"); put("tool_calls", toolCalls(true)) }, null)) + "\n\n")
            }
            emit("data: " + chunk(choice(JsonObject(emptyMap()), finish)) + "\n\n")
            // This usage chunk is sent on every stream, whereas the OpenAI API sends it only when
            // stream_options.include_usage is set.
            emit("data: " + chunk(JsonArray(emptyList()), usage = true) + "\n\n")
            emit("data: [DONE]\n\n")
        }
    }

    private fun ollama(ex: HttpExchange) {
        val req = Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject
        val model = req.str("model")
        val turns = req.getValue("messages").jsonArray.map { m ->
            val o = m.jsonObject
            Turn(o.str("role"), o.str("content"), (o["tool_calls"] as? JsonArray).orEmpty().map {
                "" to it.jsonObject.getValue("function").jsonObject.str("name")
            })
        }
        val offered = (req["tools"] as? JsonArray).orEmpty().map { it.jsonObject.getValue("function").jsonObject.str("name") }.toSet()
        val reply = reply(turns, offered)
        fun line(content: String, done: Boolean, calls: List<Pair<String, JsonObject>> = emptyList()) = buildJsonObject {
            put("model", model); put("created_at", java.time.Instant.now().toString())
            putJsonObject("message") {
                put("role", "assistant"); put("content", content)
                if (calls.isNotEmpty()) putJsonArray("tool_calls") {
                    calls.forEach { (name, args) -> add(buildJsonObject { putJsonObject("function") { put("name", name); put("arguments", args) } }) }
                }
            }
            put("done", done)
            // prompt_eval_count and eval_count are fixed at 1 here, where Ollama counts tokens.
            if (done) { put("done_reason", "stop"); put("prompt_eval_count", 1); put("eval_count", 1) }
        }
        val calls = (reply as? Calls)?.calls.orEmpty()
        val text = (reply as? Text)?.text.orEmpty()
        if (req["stream"]?.jsonPrimitive?.booleanOrNull == false) return send(ex, 200, line(text, true, calls))
        stream(ex, "application/x-ndjson") { emit ->
            words(text).forEach { emit(line(it, false).toString() + "\n") }
            if (calls.isNotEmpty()) emit(line("", false, calls).toString() + "\n")
            emit(line("", true).toString() + "\n")
        }
    }

    private fun send(ex: HttpExchange, status: Int, body: JsonObject) {
        val bytes = body.toString().encodeToByteArray()
        ex.responseHeaders.set("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun stream(ex: HttpExchange, type: String, body: ((String) -> Unit) -> Unit) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(200, 0)
        body { ex.responseBody.write(it.encodeToByteArray()); ex.responseBody.flush() }
    }

    private companion object {
        val CALL = Regex("""\bcall ([\w.-]+) (\{.*\})\s*$""")
        fun error(message: String) = buildJsonObject { putJsonObject("error") { put("message", message) } }
        fun now() = System.currentTimeMillis() / 1000
        fun words(text: String) = Regex("""\S+\s*|\s+""").findAll(text).map { it.value }.toList()
        fun JsonObject.str(name: String) = (get(name) as? JsonPrimitive)?.contentOrNull.orEmpty()
    }
}
