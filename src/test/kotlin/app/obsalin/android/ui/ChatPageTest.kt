/*
 * UI tests of the chat page against a local LLM server that is started per test and stopped after
 * it. Each test boots, skips setup, and usually saves a model at that server. It then acts through
 * tagged nodes and checks both the screen and the core's stored state via call and json. answered
 * waits for an assistant message in a given status, and conversation reads the view of the single
 * listed conversation. Gate sits between the app and the server to hold a request open, so a
 * streaming answer can be stopped.
 */
package app.obsalin.android.ui

import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import app.obsalin.android.AppTest
import app.obsalin.core.CoreEvent
import app.obsalin.stubs.LlmServer
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

// A phone-sized screen, so the composer with a pending photo stays in view.
@Config(qualifiers = "w411dp-h891dp")
class ChatPageTest : AppTest() {
    /**
     * As a field initializer, this gives each test instance its own started server, which stop()
     * shuts down after the test.
     */
    private val llm = LlmServer().start()

    @After
    fun stop() = llm.stop()

    private fun send(text: String) {
        ui.onNodeWithTag("composer").performTextInput(text)
        ui.tap("send")
    }

    /**
     * Matches the assistant message by both its tag and its state description: "done" by default,
     * and "stopped" when the stop test passes it.
     */
    private fun answered(status: String = "done") =
        ui.waitFor(hasTestTag("assistant-message") and SemanticsMatcher.expectValue(SemanticsProperties.StateDescription, status))

    private fun conversation(): JsonObject {
        // Assumes exactly one conversation exists; single() throws if there are none or several.
        val id = json("chat.list", """{"query":""}""").jsonArray.single().jsonObject["conversation"]!!.jsonObject["id"]!!.jsonPrimitive.content
        return json("chat.view", """{"id":"$id"}""").jsonObject
    }

    /**
     * Returns the ids as a set, so tests compare which records exist regardless of order.
     */
    private fun weights() = json("weights.list").jsonArray.map { it.jsonObject["id"]!!.jsonPrimitive.content }.toSet()

    /** Waits until [done] holds and the conversation has stopped streaming. */
    private fun settled(done: () -> Boolean = { true }) {
        // Polls the core's streaming flag, not the screen, so a retry is not judged finished while
        // its answer still streams.
        ui.waitUntil(20_000) { done() && conversation()["streaming"]!!.jsonPrimitive.content == "false" }
        // Then also requires the done state on screen.
        answered()
    }

    @Test
    fun aNewChatSendsTextStreamsTheAnswerAndCopiesIt() {
        boot()
        skipSetup()
        model(llm.openAiUrl)
        val streamed = CopyOnWriteArrayList<CoreEvent.Stream>()
        // Collects every Stream event from the core directly. The list is thread-safe because
        // events can arrive off the test thread.
        app.hub.core.listen { if (it is CoreEvent.Stream) streamed += it }
        send("hello coach")
        answered()
        assertTrue(ui.shows("You said: hello coach"))
        // A new conversation takes its first message as its title.
        assertEquals("hello coach", conversation()["conversation"]!!.jsonObject["title"]!!.jsonPrimitive.content)
        // The answer reached the page in several growing updates.
        assertTrue(streamed.map { it.parts }.distinct().size > 1)
        // onLast picks the copy button of the newest message, which is the answer.
        ui.onAllNodesWithContentDescription(t("chat.copy")).onLast().performClick()
        ui.waitFor(hasText(t("chat.copied")))
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("You said: hello coach", clip.getItemAt(0).text.toString())
    }

    @Test
    fun aWritingToolShowsItsCardWhoseUndoWorksAndRetryKeepsOrUndoesRecords() {
        boot()
        skipSetup()
        model(llm.openAiUrl)
        // The second line asks the server to answer with an add_weight tool call for 81 kg, which
        // the card then shows.
        send("weigh in\ncall add_weight {\"weight_kg\": 81}")
        settled()
        ui.waitFor(hasTestTag("record-card"))
        assertTrue(ui.shows(t("tool.add_weight.done")))
        assertTrue(ui.shows("81 kg"))
        // Holds the id of the record made by the first answer; later checks expect it to survive
        // both retries.
        val first = weights().single()
        // Keep: the record stays and the new answer adds its own.
        ui.tap("retry")
        ui.inDialog(t("chat.retryKeep"))
        // Keeping the record means a second one appears, so two ids mark the retry as finished.
        settled { weights().size == 2 }
        val kept = weights()
        // Undo: the last answer's record goes before the new answer adds one.
        ui.tap("retry")
        ui.inDialog(t("chat.retryUndo"))
        // With undo, the count stays at two but the set changes. For example, {first, A} becomes
        // {first, B}: the kept answer's record A goes and the new answer adds B.
        settled { weights().let { it.size == 2 && it != kept } }
        assertTrue(first in weights())
        // Retries replace the answer instead of adding messages, leaving one user message and one
        // answer.
        assertEquals(2, conversation()["messages"]!!.jsonArray.size)
        // Undo on the remaining answer's card removes B, leaving only the first answer's record.
        ui.tap("undo")
        ui.waitFor(hasText(t("card.undone")))
        assertEquals(setOf(first), weights())
    }

    @Test
    fun depthModelAndPresetChoicesGoIntoTheSentMessage() {
        boot()
        skipSetup()
        // Both models are saved with thinking support, so the depth control is offered.
        val first = model(llm.openAiUrl, thinking = true)
        val second = model(llm.openAiUrl, "stub-model-2", thinking = true)
        ui.waitFor(hasTestTag("depth"))
        ui.tap("depth")
        ui.onNode(hasText(t("depth.deep")) and hasText(t("depth.deep.desc"))).performClick()
        ui.waitFor(hasTestTag("depth") and hasText(t("depth.deep")), unmerged = false)
        ui.tap("model-switch")
        ui.onNode(hasTestTag("model-option") and hasText("stub-model-2")).performClick()
        // With no conversation open, the pick applies to the next new chat, which this notice
        // reports.
        ui.waitFor(hasText(t("chat.modelNext")))
        ui.onNode(hasTestTag("preset") and hasText(t("preset.today"))).performClick()
        // Choosing a preset only fills the composer with its text; the send happens on the next
        // tap.
        ui.onNodeWithTag("composer").assert(hasText(t("preset.today")))
        ui.tap("send")
        answered()
        val view = conversation()
        // The new conversation was created with the second model, and the last stored message
        // carries the depth picked before sending.
        assertEquals(second, view["conversation"]!!.jsonObject["modelRef"]!!.jsonPrimitive.content)
        assertEquals("Deep", view["messages"]!!.jsonArray.last().jsonObject["message"]!!.jsonObject["thinkingDepth"]!!.jsonPrimitive.content)
        // In an open conversation the pick switches the conversation itself.
        ui.tap("model-switch")
        ui.onNode(hasTestTag("model-option") and hasText("stub-model")).performClick()
        ui.waitUntil(10_000) { conversation()["conversation"]!!.jsonObject["modelRef"]!!.jsonPrimitive.content == first }
    }

    @Test
    fun aPickedPhotoIsSentAfterTheMediaNotice() {
        val scenario = boot()
        skipSetup()
        model(llm.openAiUrl, image = true)
        val photo = File(app.cacheDir, "photo.png")
        // Writes a real 64 by 48 PNG, so the picked URI points to actual image bytes.
        photo.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        ui.tap("attach")
        // Answers the picker that the attach tap started, using the file's URI.
        pick(scenario, Uri.fromFile(photo))
        ui.waitFor(hasTestTag("pending-attachment"))
        send("how is my form")
        // The first photo send brings up the media notice. Confirming it sends the message and, as
        // checked below, marks the notice as seen.
        ui.inDialog(t("chat.mediaSend"))
        answered()
        val user = conversation()["messages"]!!.jsonArray.first().jsonObject["message"]!!.jsonObject
        assertEquals("photo", user["attachments"]!!.jsonArray.single().jsonObject["kind"]!!.jsonPrimitive.content)
        assertEquals("true", json("settings.get").jsonObject["mediaNoticeSeen"]!!.jsonPrimitive.content)
    }

    @Test
    fun stopEndsAStreamingAnswerAsStopped() {
        boot()
        skipSetup()
        // Gate relays to the LLM server's port, so the model saved at gate.url reaches the server
        // only through the relay.
        val gate = Gate(URI(llm.baseUrl).port)
        model(gate.url)
        // Set only after model(), because that call tests the model through the relay and would
        // otherwise wait forever.
        gate.hold = true
        send("hello")
        ui.waitFor(hasTestTag("stop"))
        ui.tap("stop")
        // Stopping ends the message in the stopped status rather than done.
        answered("stopped")
        assertTrue(ui.shows(t("chat.stopped")))
    }

    @Test
    fun withNoModelTheComposerShowsItsHintAndSendOpensModelAdd() {
        boot()
        skipSetup()
        ui.waitFor(hasText(t("chat.noModelPlaceholder")))
        send("hi")
        ui.waitFor(hasTestTag("model-save"))
        // Sending with no model opens the model form and creates no conversation.
        assertEquals(0, json("chat.list", """{"query":""}""").jsonArray.size)
    }

    /** A TCP relay to the LLM stand-in; while [hold] is set, requests wait and no answer comes. */
    private class Gate(port: Int) {
        /**
         * Volatile because the test thread sets it while relay threads read it.
         */
        @Volatile var hold = false
        /**
         * Port 0 lets the system pick a free loopback port, which is then read back into url.
         */
        private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        val url = "http://127.0.0.1:${server.localPort}/v1"

        init {
            // Runs the accept loop on a daemon thread so it does not keep the JVM alive. Each
            // connection gets a fresh upstream socket and two relay threads.
            thread(isDaemon = true) {
                while (true) {
                    val client = server.accept()
                    val upstream = Socket(InetAddress.getLoopbackAddress(), port)
                    // Only the app-to-server direction is gated, so a held request never reaches
                    // the server and no answer streams back.
                    relay(client.getInputStream(), upstream.getOutputStream(), gated = true)
                    relay(upstream.getInputStream(), client.getOutputStream(), gated = false)
                }
            }
        }

        private fun relay(from: InputStream, to: OutputStream, gated: Boolean) = thread(isDaemon = true) {
            val buf = ByteArray(8192)
            runCatching {
                while (true) {
                    val n = from.read(buf)
                    if (n < 0) break
                    // The read happens first, so held bytes wait in buf until hold is cleared.
                    while (gated && hold) Thread.sleep(20)
                    to.write(buf, 0, n)
                    to.flush()
                }
            }
            // Closing the target when the source ends or fails passes the end of stream on to the
            // other side.
            runCatching { to.close() }
        }
    }
}
