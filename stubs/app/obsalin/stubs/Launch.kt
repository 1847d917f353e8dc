package app.obsalin.stubs

import android.app.Activity
import android.app.AlarmManager
import android.app.Dialog
import android.app.Notification
import android.app.NotificationManager
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.IdlingResource
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.obsalin.android.FitnessApp
import app.obsalin.android.MainActivity
import app.obsalin.core.Feedback
import java.io.File
import java.net.URLConnection
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog

/**
 * The start, the host's part and no more: Robolectric stands in for the Android device. It makes
 * FitnessApp from the manifest, runs the startup provider, starts MainActivity, waits until the
 * core is up, then does the steps given in -Dsteps and prints the screen's texts and test tags.
 * Steps, separated by ';': click:X (the first node whose text or test tag is X),
 * type:TAG=TEXT, wait:X (until a node shows X), back, pick:FILE[,FILE...] (answers the system
 * picker the page just opened), alarms (fires the scheduled alarms), print; {llm}, {ollama} and
 * {key} in a step stand for the LLM stand-in's Custom base URL, its Ollama base URL and its key.
 * As a person would, it acts on the topmost window first and allows notifications when asked.
 * The LLM and feedback stand-ins run beside it; their addresses are printed first.
 */
@RunWith(RobolectricTestRunner::class)
// Robolectric loops measuring a Compose Dialog that holds a text field on screens wider than its
// default 320 dp (robolectric/robolectric#8460), so only the height is raised.
@Config(qualifiers = "h891dp")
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
        Robolectric.setupContentProvider(PickedFiles::class.java, PickedFiles.AUTHORITY)
        val scenario = Start.boot(ui)
        var asked: ShadowActivity.PermissionsRequest? = null
        for (step in System.getProperty("steps", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
            val word = step.substringBefore(':')
            // {llm}, {ollama} and {key} stand for the LLM stand-in's Custom base URL, Ollama base URL and key.
            val arg = step.substringAfter(':', "").replace("{llm}", llm.openAiUrl).replace("{ollama}", llm.baseUrl)
                .replace("{key}", llm.key)
            println("> $step")
            try {
                when (word) {
                    "click" -> Start.find(ui, arg).performClick()
                    "type" -> Start.find(ui, arg.substringBefore('=')).performTextReplacement(arg.substringAfter('='))
                    "wait" -> ui.waitUntil(60_000) { Start.count(ui, arg) > 0 }
                    "back" -> Start.back(scenario)
                    "pick" -> scenario.onActivity { PickedFiles.answer(it, arg.split(',')) }
                    "alarms" -> Start.alarms()
                    "print" -> println(Start.screen(ui))
                    else -> error("unknown step $step")
                }
            } catch (e: Throwable) {
                // What the screen showed when the step failed.
                println(Start.screen(ui))
                throw e
            }
            ui.waitForIdle()
            // The app asked for the notification permission: Allow.
            scenario.onActivity { activity ->
                val request = shadowOf(activity).lastRequestedPermission
                if (request != null && request !== asked) {
                    asked = request
                    shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
                    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size))
                }
            }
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

    /** The root views of the windows on screen, bottom first, as the window manager stacks them. */
    private fun windows() = WindowManagerGlobal.getInstance().let { wm -> wm.viewRootNames.map { wm.getRootView(it) } }

    /**
     * The node showing X that a person would touch: in the topmost window that shows X, one whose
     * whole text or test tag is X before one whose text only contains X; scrolled into view where
     * it sits in a scrolling list.
     */
    fun find(ui: ComposeTestRule, x: String): SemanticsNodeInteraction {
        val all = ui.onAllNodes(matcher(x), useUnmergedTree = true)
        val nodes = all.fetchSemanticsNodes()
        val stack = windows()
        val whole = hasText(x) or hasTestTag(x)
        val pressable = hasClickAction() or hasAnyAncestor(hasClickAction())
        val best = nodes.indices.maxByOrNull {
            stack.indexOf((nodes[it].root as ViewRootForTest).view.rootView) * 4 +
                (if (whole.matches(nodes[it])) 2 else 0) + if (pressable.matches(nodes[it])) 1 else 0
        }
        return all[best ?: 0].also { runCatching { it.performScrollTo() } }
    }

    /** Back goes to the topmost window: the dialog or sheet shown last, else the activity. */
    fun back(scenario: ActivityScenario<MainActivity>) {
        val dialog: Dialog? = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }
        if (dialog != null) dialog.onBackPressed() else scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
    }

    /** Fires every alarm the app has scheduled as if its time had come. */
    fun alarms() {
        val alarms = shadowOf(ApplicationProvider.getApplicationContext<FitnessApp>().getSystemService(AlarmManager::class.java))
        alarms.scheduledAlarms.toList().forEach { alarms.fireAlarm(it) }
        shadowOf(Looper.getMainLooper()).idle()
    }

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
        val posted = ApplicationProvider.getApplicationContext<FitnessApp>().getSystemService(NotificationManager::class.java)
        shadowOf(posted).allNotifications.forEach {
            append("notification: ${it.extras.getCharSequence(Notification.EXTRA_TITLE)} | ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}\n")
        }
    }
}

/** The system picker's side: hands out the picked files, read or written, typed by their extension. */
class PickedFiles : ContentProvider() {
    override fun onCreate() = true
    override fun getType(uri: Uri): String? = URLConnection.guessContentTypeFromName(uri.path)
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0

    companion object {
        const val AUTHORITY = "app.obsalin.stubs.files"

        /** Answers the picker that [activity] just opened with [files], as the system's picker would. */
        fun answer(activity: Activity, files: List<String>) {
            val paths = files.map { File(it.trim()).absoluteFile }
            val uris = paths.map { Uri.parse("content://$AUTHORITY$it") }
            val resolver = shadowOf(activity.contentResolver)
            uris.zip(paths).forEach { (uri, file) ->
                resolver.registerInputStreamSupplier(uri) { file.inputStream() }
                resolver.registerOutputStreamSupplier(uri) { file.outputStream() }
            }
            val result = Intent().setData(uris.first())
            result.clipData = ClipData.newRawUri(null, uris.first()).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
            val shadow = shadowOf(activity)
            val request = shadow.nextStartedActivityForResult ?: error("no picker is open")
            shadow.receiveResult(request.intent, Activity.RESULT_OK, result)
        }
    }
}
