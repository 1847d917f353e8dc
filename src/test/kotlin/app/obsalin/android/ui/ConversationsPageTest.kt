/*
 * Tests the conversations page. Two conversations are created through the core; then search,
 * rename and delete are done on screen and checked against chat.list. rows counts the tagged rows
 * on screen and titles reads the stored titles, and each step polls until both reflect what the
 * step did.
 */
package app.obsalin.android.ui

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import app.obsalin.android.AppTest
import app.obsalin.stubs.LlmServer
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class ConversationsPageTest : AppTest() {
    private val llm = LlmServer().start()

    @After
    fun stop() = llm.stop()

    private fun titles() = json("chat.list", """{"query":""}""").jsonArray
        .map { it.jsonObject["conversation"]!!.jsonObject["title"]!!.jsonPrimitive.content }

    /**
     * Counts the rows present at the moment of the call, so it is only meaningful inside
     * waitUntil.
     */
    private fun rows() = ui.onAllNodes(hasTestTag("conversation-row")).fetchSemanticsNodes().size

    @Test
    fun theConversationsPageSearchesRenamesAndDeletes() {
        boot()
        skipSetup()
        model(llm.openAiUrl)
        // Each send through the core starts its own conversation, so the page opens with two rows.
        call("chat.send", """{"text":"squat form"}""")
        call("chat.send", """{"text":"bench tips"}""")
        ui.onNodeWithTag("open-conversations").performClick()
        ui.waitUntil(10_000) { rows() == 2 }
        ui.type("conversation-search", "squat")
        // Only one stored title contains squat, so the filtered list shrinks from two rows to one.
        ui.waitUntil(10_000) { rows() == 1 && ui.shows("squat form") }
        ui.onNodeWithTag("conversation-search").performTextClearance()
        ui.waitUntil(10_000) { rows() == 2 }

        ui.onAllNodes(hasTestTag("conversation-more"), useUnmergedTree = true).onFirst().performClick()
        ui.onAllNodes(hasTestTag("conversation-rename")).onFirst().performClick()
        ui.fill("dialog-input", "Leg day")
        ui.inDialog(t("common.save"))
        // Checks both the stored title and the screen, since the save and the list refresh are
        // separate steps.
        ui.waitUntil(10_000) { "Leg day" in titles() && ui.shows("Leg day") }

        ui.onAllNodes(hasTestTag("conversation-more"), useUnmergedTree = true).onFirst().performClick()
        ui.onAllNodes(hasTestTag("conversation-delete")).onFirst().performClick()
        ui.inDialog(t("common.delete"))
        ui.waitUntil(10_000) { rows() == 1 }
        // The store agrees with the screen: one conversation is left.
        assertEquals(1, titles().size)
    }
}
