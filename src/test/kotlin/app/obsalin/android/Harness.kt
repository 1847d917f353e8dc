package app.obsalin.android

import android.app.Activity
import android.app.AlarmManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.obsalin.android.ui.Strings
import app.obsalin.core.Api
import app.obsalin.core.FitnessCore
import app.obsalin.stubs.Start
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Base of the UI tests: the app as the start runs it (FitnessApp from the manifest, the startup
 * provider, MainActivity), with the core's ops at hand to set up data.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule
    val ui = createEmptyComposeRule()

    val app: FitnessApp get() = ApplicationProvider.getApplicationContext()
    val t by lazy { Strings(app, "en") }

    fun boot(): ActivityScenario<MainActivity> = Start.boot(ui)

    /** Runs [block] on the core once it is up, as the pages do. */
    fun <T> core(block: suspend FitnessCore.() -> T): T = runBlocking {
        app.hub.ready.first { it }
        app.hub.call(block)
    }

    /** Runs a core op by name once the core is up, as the bridge does. */
    fun call(op: String, args: String = "{}"): String = core { Api.call(this, op, args) }

    fun json(op: String, args: String = "{}") = Json.parseToJsonElement(call(op, args))

    /** Completes setup with no model, so the app opens on its tabs. */
    fun skipSetup() {
        call("setup.complete", """{"profile":{"sex":"male","birthYear":1990,"heightCm":180,"experience":"novice"},"goal":"get stronger"}""")
    }

    /** Tests and saves a Custom model at [url]; returns its id. */
    fun model(url: String, id: String = "stub-model", image: Boolean = false, thinking: Boolean = false): String {
        val draft = """{"kind":"custom","baseUrl":"$url","modelId":"$id","apiKey":"stub-key","supportsImage":$image,"supportsThinking":$thinking}"""
        call("models.test", draft)
        return json("models.save", draft).jsonObject["id"]!!.jsonPrimitive.content
    }

    /** Answers the document or file picker that the page just started with [uri]. */
    fun pick(scenario: ActivityScenario<MainActivity>, uri: Uri) = scenario.onActivity {
        val shadow = shadowOf(it)
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /** The alarms scheduled for [receiver]. */
    fun alarms(receiver: Class<*>) = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
        .filter { shadowOf(it.operation).savedIntent.component?.className == receiver.name }
}
