package app.obsalin.android.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.text.AnnotatedString
import app.obsalin.android.AppTest
import app.obsalin.stubs.LlmServer
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ModelsTest : AppTest() {
    private val llm = LlmServer().start()

    @After
    fun stop() = llm.stop()

    /**
     * Reads the defaultModel field of settings.get; the result is null when the field is absent.
     */
    private fun defaultModel() = json("settings.get").jsonObject["defaultModel"]?.jsonPrimitive?.content

    @Test
    fun aTestAgainstADeadUrlShowsItsErrorAndBlocksSaving() {
        boot()
        skipSetup()
        ui.openMe("me-models")
        ui.tap("models-add")
        // Binding port 0 and closing the socket at once gives a port that was free a moment ago,
        // so a connection to it is refused.
        val port = ServerSocket(0).use { it.localPort }
        ui.customModel("http://127.0.0.1:$port/v1")
        // Only the text before the first placeholder brace is matched, since the full message
        // carries a detail not known here.
        val fail = t("model.testFail").substringBefore("{")
        assertTrue(ui.shows(fail))
        ui.onNodeWithTag("model-save").assertIsNotEnabled()

        // A test still running when the form is edited: its result, which comes after, is dropped.
        val held = ServerSocket(0)
        val edited = CountDownLatch(1)
        // The held socket accepts the connection and keeps it open until the latch opens, so the
        // connection test stays in flight while the model id is edited.
        thread { held.accept().use { edited.await() } }
        ui.fill("base-url", "http://127.0.0.1:${held.localPort}/v1")
        // The harness waits for the core to go idle before each step, so the edit is made directly.
        val modelId = ui.onNodeWithTag("model-id").fetchSemanticsNode()
        ui.tap("test-connection")
        modelId.config[SemanticsActions.SetText].action!!(AnnotatedString("model-2"))
        edited.countDown()
        // The wait is meant to time out: the stale failure must not appear within three seconds
        // after the held connection is released.
        assertTrue(runCatching { ui.waitFor(hasText(fail, substring = true), 3_000) }.isFailure)
        held.close()
    }

    @Test
    fun theModelsPageListsRetestsSetsTheDefaultAndDeletes() {
        boot()
        skipSetup()
        // The first model saved becomes the default, as the assertion below checks.
        val a = model(llm.openAiUrl, "model-a")
        val b = model(llm.openAiUrl, "model-b")
        assertEquals(a, defaultModel())
        ui.openMe("me-models")
        ui.waitFor(hasText("model-b"))
        assertTrue(ui.shows("model-a"))

        ui.onAllNodes(hasTestTag("model-retest"))[0].performScrollTo().performClick()
        ui.waitFor(hasTestTag("toast") and hasText(t("model.testOk")))

        // Only the card that isn't the default offers the default button.
        ui.tap("model-default")
        ui.waitUntil(5_000) { defaultModel() == b }

        // Every card has its own delete button, so the match narrows to the one inside the card
        // whose text includes model-b.
        ui.onNode(hasTestTag("model-delete") and hasAnyAncestor(hasTestTag("model-card") and hasAnyDescendant(hasText("model-b"))))
            .performScrollTo().performClick()
        ui.inDialog(t("common.delete"))
        ui.waitUntil(5_000) { !ui.shows("model-b") }
        assertFalse(call("models.providers").contains(b))
        // After model-b is deleted, the default falls back to model-a.
        assertEquals(a, defaultModel())
    }
}
