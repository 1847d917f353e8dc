package app.obsalin.android

import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.assertIsDisplayed
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job 1: the app boots as Android starts it, seeds its store and shows the first screen. */
class BootTest : AppTest() {
    @Test
    fun bootOpensAndSeedsTheStoreThenShowsSetup() {
        boot()
        assertEquals(null, app.hub.failure.value)
        // The shipped pack (16 exercises, en and zh names) and the built-in presets are seeded.
        assertEquals(16, Regex("\"datasetId\":\"").findAll(call("exercises.search", "{}")).count())
        assertTrue(call("exercises.search", """{"query":"深蹲"}""").contains("squat", ignoreCase = true))
        assertTrue(call("presets.list").contains("\"text\""))
        ui.onNodeWithTag("setup-start").assertIsDisplayed()
    }
}
