/*
 * Runs the model and feedback ops against two local stub servers. JUnit creates a new test
 * instance for each test method, so each test gets its own pair of servers, and the @After method
 * stops them. Overriding llm() with KoogLlmFactory makes model tests send real HTTP requests to
 * the LLM stub. Feedback.BASE_URL is pointed at the feedback stub before each test. Tests then
 * read what the stubs recorded to check what the app actually sent.
 */
package app.obsalin.core

import app.obsalin.stubs.FeedbackServer
import app.obsalin.stubs.LlmServer
import java.util.Base64
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** Models (job 3) and feedback (job 17) through Api.call, against the stand-ins in stubs/. */
class LlmTest : CoreBase() {
    private val llm = LlmServer().start()
    private val server = FeedbackServer().start()

    /**
     * Requests go out over HTTP to whatever base URL the draft names, here the stub's.
     */
    override fun llm(): LlmFactory = KoogLlmFactory()

    @Before
    fun feedbackServer() {
        // This is a plain assignment to a shared value, so it still holds this test's port after
        // the test ends.
        Feedback.BASE_URL = server.baseUrl
    }

    @After
    fun stop() {
        llm.stop()
        server.stop()
    }

    /**
     * Answers are decoded into the core types so whole results can be compared.
     */
    private fun test(draft: String) = coreJson.decodeFromString(TestResult.serializer(), call("models.test", draft))
    private fun save(draft: String) = coreJson.decodeFromString(Provider.serializer(), call("models.save", draft))
    /**
     * A custom provider aimed at the stub's OpenAI-style URL; a null key leaves apiKey out of the
     * JSON rather than sending null.
     */
    private fun custom(key: String?, url: String = llm.openAiUrl) =
        """{"kind":"custom","baseUrl":"$url","modelId":"coach-1"${key?.let { ""","apiKey":"$it"""" } ?: ""}}"""

    @Test
    fun modelsAreTestedThenSavedWithTheirKeyAndRetested() {
        // Save follows a passing test, the key lands in secrets under secretRef, and this first
        // provider becomes the default model.
        assertEquals(TestResult(true), test(custom(llm.key)))
        val first = save(custom(llm.key))
        assertEquals(llm.key, run { secrets.get(first.secretRef!!) })
        assertEquals(first.id, run { settings().defaultModel })

        // Ollama needs no key; the model id is taken from the catalog's Ollama list, while an id
        // outside it fails the test below.
        val ollama = """{"kind":"ollama","baseUrl":"${llm.baseUrl}","modelId":"${Catalog.definitions(ProviderKind.Ollama).first().id}"}"""
        assertEquals(TestResult(true), test(ollama))
        val second = save(ollama)
        assertEquals(TestResult(true), coreJson.decodeFromString(TestResult.serializer(), call("models.retest", """{"id":"${second.id}"}""")))
    }

    @Test
    fun wrongKeyDeadServerAndUnknownModelGiveTheAppsErrors() {
        val wrong = test(custom("not-the-key"))
        assertFalse(wrong.ok)
        // The error must carry the 401 status and must not echo back the key that was sent.
        assertTrue(wrong.error!!, "401" in wrong.error!! && "not-the-key" !in wrong.error!!)
        assertFalse(test("""{"kind":"ollama","baseUrl":"${llm.baseUrl}","modelId":"no-such-model"}""").ok)

        // Saved while the server is up, so the failed retest below comes only from stopping it.
        val saved = save(custom(llm.key).also { assertTrue(test(it).ok) })
        llm.stop()
        val dead = test(custom(llm.key))
        assertFalse(dead.ok)
        assertTrue(dead.error!!, "Connection refused" in dead.error!!)
        // A failed retest drops the provider from the usable set.
        assertFalse(coreJson.decodeFromString(TestResult.serializer(), call("models.retest", """{"id":"${saved.id}"}""")).ok)
        assertNull(run { models.resolve(saved.id) })
    }

    @Test
    fun feedbackUploadsThenSubmitsTheReport() {
        val bytes = byteArrayOf(-119, 80, 78, 71, 0, 13, 10, 26, 10, -1)
        val id = coreJson.parseToJsonElement(
            call("feedback.upload", """{"mimeType":"image/png","base64":"${Base64.getEncoder().encodeToString(bytes)}"}"""),
        ).let { (it as JsonObject).getValue("id").jsonPrimitive.content }
        assertArrayEquals(bytes, server.uploads.getValue(id).bytes)
        assertEquals("image/png", server.uploads.getValue(id).mimeType)

        // The description has surrounding spaces, and the screen has a numeric segment and a
        // query, so both are normalized before the report is sent.
        val input = """{"submissionId":"s1","description":"  Timer stops  ","screen":"exercise/42?x=1",
            "environment":{"appVersion":"1.0.0","runtime":"android","language":"en","timeZone":"UTC"},"attachmentIds":["$id"]}"""
        call("feedback.submit", input)
        val report = server.reports.single()
        assertEquals("Timer stops", report.getValue("description").jsonPrimitive.content)
        // The numeric path segment becomes :id and the query string is dropped.
        assertEquals("exercise/:id", report.getValue("screen").jsonPrimitive.content)

        // The server refuses an attachment it never received; the app reports its own error.
        val unknown = input.replace(id, "nope").replace("s1", "s2")
        // The stub answers 400 for the unknown attachment id, and the app turns that into a
        // CoreException with code feedback_failed.
        assertEquals("feedback_failed", assertThrows(CoreException::class.java) { call("feedback.submit", unknown) }.code)
        // A text/plain upload is refused with IllegalArgumentException, not with a CoreException.
        assertThrows(IllegalArgumentException::class.java) {
            call("feedback.upload", """{"mimeType":"text/plain","base64":"aGk="}""")
        }
    }
}
