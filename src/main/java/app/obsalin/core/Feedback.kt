/*
 * Sends user feedback to a remote HTTP service. Media files are posted one at a time as multipart
 * uploads, and each returns an id. A JSON report then carries those ids with a trimmed description
 * and a normalized screen key, so uploads must finish before the report that references them.
 * Every call builds its own client with call-specific timeouts, closes it afterwards and turns a
 * non-2xx status into CoreException("feedback_failed"). Bad input fails earlier through require
 * with IllegalArgumentException.
 */
package app.obsalin.core

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

@OptIn(ExperimentalEncodingApi::class)
class Feedback(private val env: Env) {

    suspend fun submit(input: FeedbackInput) {
        // Length is counted after trimming, so a whitespace-only description fails and "  hi  "
        // counts as 2.
        require(input.description.trim().length in 1..5_000)
        require(input.submissionId.isNotBlank())
        // Duplicate ids are not rejected; only the count and blankness are checked.
        require(input.attachmentIds.size <= MAX_ATTACHMENTS && input.attachmentIds.all { it.isNotBlank() })
        val report = report(input)

        // use closes the client once the request ends, so nothing outlives the call.
        client(30_000).use { http ->
            val response = http.post("$BASE_URL/commit") {
                contentType(ContentType.Application.Json)
                setBody(coreJson.encodeToString(FeedbackReport.serializer(), report))
            }
            if (!response.status.isSuccess()) throw CoreException("feedback_failed")
        }
    }

    /**
     * Builds the payload without network I/O; platform is env's enum name in lower case.
     */
    fun report(input: FeedbackInput): FeedbackReport = FeedbackReport(
        app = "fitness-agent",
        platform = env.platform.name.lowercase(),
        submissionId = input.submissionId,
        description = input.description.trim(),
        screen = screen(input.screen),
        environment = input.environment,
        attachmentIds = input.attachmentIds,
    )

    /**
     * Reduce a route to a stable key: query and fragment are dropped, and a
     * second segment that is not a known section becomes `:id`.
     */
    private fun screen(route: String): String {
        // The query is cut before the fragment; "chat/123?x=1#top" becomes "chat/123", then parts
        // ["chat","123"] and the result "chat/:id".
        val base = route.substringBefore('?').substringBefore('#')
        val parts = base.split('/')
        val name = parts.firstOrNull().orEmpty()
        // A leading slash leaves an empty first part, so "/chat" yields "unknown"; segments past
        // the second are dropped, so "plan/day/3" gives "plan/day".
        if (name !in SCREENS) return "unknown"
        if (parts.size <= 1) return name
        val section = parts[1].takeIf { it in SECTIONS } ?: ":id"
        return "$name/$section"
    }

    suspend fun upload(input: FeedbackUpload): FeedbackAttachment {
        // Base64 needs 4 characters per 3 bytes, so the bound 20971520/3*4+4 = 27962028 rejects
        // oversized text before decoding; the exact byte size is checked again afterwards.
        require(input.base64.length <= MAX_BYTES / 3 * 4 + 4)
        return upload(input.mimeType, Base64.decode(input.base64))
    }

    /** Upload one media file and return the opaque id to attach to a report. */
    suspend fun upload(mimeType: String, bytes: ByteArray): FeedbackAttachment {
        require(bytes.isNotEmpty() && bytes.size <= MAX_BYTES)
        // The type must equal a key exactly, so parameters or a different letter case are
        // rejected.
        require(mimeType in MEDIA_TYPES)

        return client(120_000).use { http ->
            val response = http.post("$BASE_URL/upload") {
                setBody(
                    MultiPartFormDataContent(
                        formData {
                            append(
                                "file",
                                bytes,
                                Headers.build {
                                    // The extension comes from MEDIA_TYPES, so "video/quicktime"
                                    // is sent as "attachment.mov".
                                    append(HttpHeaders.ContentType, mimeType)
                                    append(
                                        HttpHeaders.ContentDisposition,
                                        "filename=\"attachment.${MEDIA_TYPES.getValue(mimeType)}\"",
                                    )
                                },
                            )
                        },
                    ),
                )
            }
            if (!response.status.isSuccess()) throw CoreException("feedback_failed")

            // A body that coreJson cannot parse raises its own exception, not CoreException.
            val uploaded = coreJson.decodeFromString(
                FeedbackAttachment.serializer(),
                response.bodyAsText(),
            )
            if (uploaded.id.isBlank()) throw CoreException("feedback_failed")
            uploaded
        }
    }

    private fun client(timeoutMillis: Long): HttpClient = HttpClient {
        // With redirects off, a 3xx reply is not a success and ends as feedback_failed.
        followRedirects = false
        install(HttpTimeout) {
            requestTimeoutMillis = timeoutMillis
            // Connecting is capped at 15 s, while socket and whole-request limits use the caller's
            // value: 30 s for reports and 120 s for uploads.
            connectTimeoutMillis = 15_000
            socketTimeoutMillis = timeoutMillis
        }
    }

    companion object {
        /** Settable (or the system property feedback.baseUrl) so a run can point it at a stand-in. */
        var BASE_URL: String = System.getProperty("feedback.baseUrl", "https://feedback.example/v1")
        /** Limits: 3 files, 20 MB each. */
        const val MAX_ATTACHMENTS = 3
        const val MAX_BYTES = 20 * 1024 * 1024
        /** Accepted upload media types and their file extensions. */
        val MEDIA_TYPES = mapOf(
            "image/png" to "png",
            "image/jpeg" to "jpg",
            "image/webp" to "webp",
            "image/gif" to "gif",
            "video/mp4" to "mp4",
            "video/webm" to "webm",
            "video/quicktime" to "mov",
        )

        /**
         * First route segments that screen() keeps; any other maps to "unknown".
         */
        private val SCREENS = setOf(
            "setup", "chat", "conversations", "train", "plan", "stats", "weight",
            "me", "profile", "exercises", "exercise", "exercise-edit", "memory", "presets",
            "reminders", "models", "model-add", "language", "data", "about",
        )
        /**
         * Second segments kept literally; any other value becomes ":id".
         */
        private val SECTIONS = setOf(
            "new", "active", "history", "draft", "ended", "edit", "day", "detail",
            "summary", "backfill", "welcome", "profile", "goal", "model",
        )
    }
}
