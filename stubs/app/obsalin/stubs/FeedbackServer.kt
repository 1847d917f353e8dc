/*
 * Each request goes through handle, which answers 200 with the handler's JSON or 400 with the
 * exception's message, and closes the exchange in every case. Handler threads are daemons, so a
 * server that is never stopped does not keep the JVM alive.
 */
package app.obsalin.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

/**
 * Stand-in for the feedback server behind Feedback.BASE_URL, on 127.0.0.1 at [baseUrl]:
 * POST /v1/upload takes one multipart file and answers its id; POST /v1/commit takes the JSON
 * report, whose attachment ids must name uploads. What it accepted stays in [uploads] and
 * [reports]; a malformed request gets 400.
 */
class FeedbackServer {
    class Upload(val mimeType: String, val bytes: ByteArray)

    val uploads = ConcurrentHashMap<String, Upload>()
    val reports = CopyOnWriteArrayList<JsonObject>()

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/v1"

    fun start(): FeedbackServer = apply {
        server.createContext("/v1/commit") { handle(it) { commit(it) } }
        server.createContext("/v1/upload") { handle(it) { upload(it) } }
        server.executor = Executors.newCachedThreadPool { Thread(it, "feedback-stub").apply { isDaemon = true } }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange, body: () -> String) = try {
        val answer = if (ex.requestMethod == "POST") body() else throw IllegalArgumentException("POST only")
        respond(ex, 200, answer)
    } catch (e: Exception) {
        runCatching { respond(ex, 400, """{"error":${JsonPrimitive(e.message ?: "bad request")}}""") }
    } finally {
        ex.close()
    }

    private fun commit(ex: HttpExchange): String {
        require(ex.requestHeaders.getFirst("Content-Type").orEmpty().startsWith("application/json")) { "JSON expected" }
        val report = Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject
        fun text(name: String) = (report[name] as? JsonPrimitive)?.contentOrNull.orEmpty()
        require(text("submissionId").isNotBlank() && text("description").isNotBlank()) { "submissionId and description required" }
        val ids = (report["attachmentIds"] as? JsonArray ?: JsonArray(emptyList())).map { (it as JsonPrimitive).content }
        require(ids.all { uploads.containsKey(it) }) { "unknown attachment" }
        // A repeated submission id is the same report sent again.
        if (reports.none { it["submissionId"] == report["submissionId"] }) reports += report
        return "{}"
    }

    private fun upload(ex: HttpExchange): String {
        val type = ex.requestHeaders.getFirst("Content-Type").orEmpty()
        require(type.startsWith("multipart/form-data")) { "multipart expected" }
        val boundary = type.substringAfter("boundary=", "").trim('"')
        require(boundary.isNotEmpty()) { "no boundary" }
        // ISO-8859-1 maps each byte to one char, so the file bytes survive the split.
        val body = ex.requestBody.readBytes().toString(Charsets.ISO_8859_1)
        val file = body.split("--$boundary").drop(1).dropLast(1).map { part ->
            val head = part.removePrefix("\r\n").substringBefore("\r\n\r\n")
            head to part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
        }.firstOrNull { (head, _) -> Regex("""(^|;\s*)name="?file"?(;|\s|$)""", RegexOption.MULTILINE).containsMatchIn(head) }
        requireNotNull(file) { "no file part" }
        val (head, content) = file
        val headers = head.lines().associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
        require(content.isNotEmpty()) { "empty file" }
        val id = UUID.randomUUID().toString()
        uploads[id] = Upload(
            headers["content-type"] ?: "application/octet-stream",
            content.toByteArray(Charsets.ISO_8859_1),
        )
        return """{"id":"$id"}"""
    }

    private fun respond(ex: HttpExchange, status: Int, json: String) {
        val bytes = json.encodeToByteArray()
        ex.responseHeaders.set("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }
}
