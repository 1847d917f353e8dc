package app.obsalin.stubs

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.IdlingResource
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.obsalin.android.FitnessApp
import app.obsalin.android.MainActivity
import app.obsalin.core.Feedback
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The start, the host's part and no more: Robolectric stands in for the Android device. It makes
 * FitnessApp from the manifest, runs the startup provider, starts MainActivity, waits until the
 * core is up, then does the steps given in -Dsteps and prints the screen's texts and test tags.
 * Steps, separated by ';': click:X (the first node whose text or test tag is X),
 * type:TAG=TEXT, wait:X (until a node shows X), back, print; {llm} and {key} in a step stand
 * for the LLM stand-in's Custom base URL and key.
 * The LLM and feedback stand-ins run beside it; their addresses are printed first.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @get:Rule
    val ui = createEmptyComposeRule()

    @Test
    fun run() {
        val llm = LlmServer().start()
        val feedback = FeedbackServer().start()
        Feedback.BASE_URL = feedback.baseUrl
        println("LLM stand-in: Custom base URL ${llm.openAiUrl} key ${llm.key}; Ollama base URL ${llm.baseUrl}")
        println("Feedback stand-in: ${feedback.baseUrl}")
        val scenario = Start.boot(ui)
        for (step in System.getProperty("steps", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
            val word = step.substringBefore(':')
            // {llm} and {key} stand for the LLM stand-in's Custom base URL and key.
            val arg = step.substringAfter(':', "").replace("{llm}", llm.openAiUrl).replace("{key}", llm.key)
            println("> $step")
            try {
                when (word) {
                    "click" -> Start.find(ui, arg).performClick()
                    "type" -> Start.find(ui, arg.substringBefore('=')).performTextReplacement(arg.substringAfter('='))
                    "wait" -> ui.waitUntil(60_000) { Start.count(ui, arg) > 0 }
                    "back" -> scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                    "print" -> println(Start.screen(ui))
                    else -> error("unknown step $step")
                }
            } catch (e: Throwable) {
                // What the screen showed when the step failed.
                println(Start.screen(ui))
                throw e
            }
            ui.waitForIdle()
        }
        println(Start.screen(ui))
        llm.stop()
        feedback.stop()
    }
}

object Start {
    /** Boots the app as Android would and waits until Root has left the booting spinner. */
    fun boot(ui: ComposeTestRule): ActivityScenario<MainActivity> {
        KeystoreProvider.install()
        Robolectric.setupContentProvider(InitializationProvider::class.java, "app.obsalin.android.androidx-startup")
        val app = ApplicationProvider.getApplicationContext<FitnessApp>()
        ui.registerIdlingResource(object : IdlingResource {
            override val isIdleNow: Boolean get() = app.hub.idle
        })
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        ui.waitUntil(60_000) { app.hub.ready.value || app.hub.failure.value != null }
        ui.waitForIdle()
        return scenario
    }

    private fun matcher(x: String) = hasText(x, substring = true) or hasTestTag(x)

    /** The first node showing X, scrolled into view where it sits in a scrolling list. */
    fun find(ui: ComposeTestRule, x: String) = ui.onAllNodes(matcher(x), useUnmergedTree = true).onFirst()
        .also { runCatching { it.performScrollTo() } }

    fun count(ui: ComposeTestRule, x: String) =
        ui.onAllNodes(matcher(x), useUnmergedTree = true).fetchSemanticsNodes().size

    /** The texts and test tags of every window on screen, one node a line, indented by depth. */
    fun screen(ui: ComposeTestRule): String = buildString {
        fun walk(node: SemanticsNode, depth: Int) {
            val c = node.config
            val parts = listOfNotNull(
                c.getOrNull(SemanticsProperties.TestTag)?.let { "#$it" },
                c.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text }?.takeIf { it.isNotBlank() },
                c.getOrNull(SemanticsProperties.EditableText)?.let { "[${it.text}]" },
                c.getOrNull(SemanticsProperties.StateDescription)?.let { "($it)" },
            )
            if (parts.isNotEmpty()) append("  ".repeat(depth)).append(parts.joinToString(" ")).append('\n')
            node.children.forEach { walk(it, if (parts.isEmpty()) depth else depth + 1) }
        }
        ui.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach {
            append("=== window\n")
            walk(it, 0)
        }
    }
}
