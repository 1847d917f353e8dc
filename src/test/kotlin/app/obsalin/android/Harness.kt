package app.obsalin.android

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.obsalin.core.Api
import app.obsalin.stubs.Start
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Base of the UI tests: the app as the start runs it (FitnessApp from the manifest, the startup
 * provider, MainActivity), with the core's ops at hand to set up data.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule
    val ui = createEmptyComposeRule()

    val app: FitnessApp get() = ApplicationProvider.getApplicationContext()

    fun boot(): ActivityScenario<MainActivity> = Start.boot(ui)

    /** Runs a core op by name once the core is up, as the bridge does. */
    fun call(op: String, args: String = "{}"): String = runBlocking {
        app.hub.ready.first { it }
        app.hub.call { Api.call(this, op, args) }
    }

    /** Completes setup with no model, so the app opens on its tabs. */
    fun skipSetup() {
        call("setup.complete", """{"profile":{"sex":"male","birthYear":1990,"heightCm":180,"experience":"novice"},"goal":"get stronger"}""")
    }
}
