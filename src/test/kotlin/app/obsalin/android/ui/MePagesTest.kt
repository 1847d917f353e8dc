/*
 * Tests the Me tab's pages. Each test drives a page's form on screen, then polls the core's JSON
 * ops until the stored data matches. TestDocs is a minimal ContentProvider that the feedback test
 * registers under the test.docs authority so a content URI resolves; the bytes themselves come
 * from Robolectric's content resolver shadow. list, settings and str read the ops and pull out
 * string fields.
 */
package app.obsalin.android.ui

import android.app.AlarmManager
import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import app.obsalin.android.AppTest
import app.obsalin.core.Feedback
import app.obsalin.core.Rules
import app.obsalin.stubs.FeedbackServer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream

/** A document provider as a system picker hands documents over; the test gives their bytes. */
class TestDocs : ContentProvider() {
    override fun onCreate() = true
    /**
     * Every URI reports image/png, whatever its path.
     */
    override fun getType(uri: Uri) = "image/png"
    /**
     * Queries yield no cursor; the documents' bytes are registered on the shadow resolver instead.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
}

/** Jobs 10 to 17: the Me tab's pages. */
class MePagesTest : AppTest() {
    private fun list(op: String) = json(op).jsonArray.map { it.jsonObject }
    private fun settings() = json("settings.get").jsonObject
    /**
     * getValue throws on a missing key. content gives the primitive's text, so numbers are
     * compared as strings such as "79.0".
     */
    private fun JsonObject.str(key: String) = getValue(key).jsonPrimitive.content

    @Test
    fun profileIsSavedAndWeightRecordsAreAddedEditedAndDeleted() {
        boot()
        skipSetup()
        ui.openMe("me-profile")
        // This year is rejected with the bad birth year error, and nothing is saved until a valid
        // year is entered.
        ui.fill("birth-year", "1850")
        ui.tap("profile-save")
        ui.waitFor(hasText(t("err.bad_birth_year")))
        ui.fill("birth-year", "1985")
        ui.fill("nickname", "Sam")
        ui.tap("profile-save")
        ui.waitUntil(10_000) { json("profile.get").jsonObject.str("birthYear") == "1985" }
        ui.waitFor(hasText("Sam"))

        ui.tap("me-weight")
        ui.tap("weight-add-one")
        ui.fill("weight-value", "80.5")
        ui.tap("weight-save")
        ui.waitUntil(10_000) { list("weights.list").singleOrNull()?.str("weightKg") == "80.5" }
        ui.tap("weight-row")
        ui.fill("weight-value", "79")
        ui.tap("weight-save")
        // The edit to 79 is stored as a decimal and reads back as "79.0".
        ui.waitUntil(10_000) { list("weights.list").singleOrNull()?.str("weightKg") == "79.0" }
        ui.tap("weight-row")
        ui.tap("weight-delete")
        ui.waitUntil(10_000) { list("weights.list").isEmpty() }
    }

    @Test
    fun memoriesAreAddedEditedDeletedAndMemoryTurnedOff() {
        boot()
        skipSetup()
        ui.openMe("me-memory")
        ui.tap("memory-add")
        ui.tap("mem-cat-injury")
        ui.fill("memory-text", "Bad left knee")
        ui.tap("memory-save")
        ui.waitUntil(10_000) { list("memories.list").singleOrNull()?.str("category") == "injury" }
        ui.tap("memory-row")
        ui.fill("memory-text", "Bad right knee")
        ui.tap("memory-save")
        ui.waitUntil(10_000) { list("memories.list").single().str("text") == "Bad right knee" }
        ui.tap("memory-row")
        ui.tap("memory-delete")
        ui.waitUntil(10_000) { list("memories.list").isEmpty() }

        // onNode requires exactly one match, so the memory switch must be the only toggleable
        // node. Turning it off asks for confirmation.
        ui.onNode(isToggleable()).performClick()
        ui.inDialog(t("mem.turnOff"))
        ui.waitUntil(10_000) { settings().str("memoryEnabled") == "false" && ui.shows(t("mem.offNote")) }
    }

    @Test
    fun languageSwitchesTheUiAndUnitsSwitch() {
        boot()
        skipSetup()
        ui.openMe("me-language")
        ui.tap("lang-zh")
        // The Chinese label comes from a separate Strings for zh, since t is fixed to en.
        ui.waitFor(hasText(Strings(app, "zh")("me.language")))
        ui.tap("lang-en")
        ui.waitFor(hasText(t("me.language")))
        ui.tap("weight-unit-lb")
        ui.tap("height-unit-ft_in")
        ui.waitUntil(10_000) { settings().str("weightUnit") == "lb" && settings().str("heightUnit") == "ft_in" }
    }

    @Test
    fun presetsAreAddedEditedReorderedDeletedAndRestored() {
        boot()
        skipSetup()
        // Sorted by stored position, so indexes follow the order that reordering changes.
        fun presets() = list("presets.list").sortedBy { it.str("position").toInt() }
        ui.openMe("me-presets")
        ui.tap("preset-add")
        ui.fill("dialog-input", "Log my run")
        ui.inDialog(t("common.save"))
        // Six here means the five presets seeded at boot plus the new one.
        ui.waitUntil(10_000) { presets().size == 6 && ui.shows("Log my run") }
        ui.onNode(hasText("Log my run")).performScrollTo().performClick()
        ui.fill("dialog-input", "Log my 5k run")
        ui.inDialog(t("common.save"))
        ui.waitUntil(10_000) { presets().last().str("text") == "Log my 5k run" && ui.shows("Log my 5k run") }
        // Index 5 is the new sixth preset; moving it up puts it at index 4.
        ui.onAllNodes(hasTestTag("preset-up"))[5].performScrollTo().performClick()
        ui.waitUntil(10_000) { presets()[4].str("text") == "Log my 5k run" }
        // Deleting the first preset leaves five.
        ui.onAllNodes(hasTestTag("preset-delete"))[0].performScrollTo().performClick()
        ui.waitUntil(10_000) { presets().size == 5 }
        ui.tap("preset-restore")
        // Restore brings back every built-in key, including the one just deleted.
        ui.waitUntil(10_000) { presets().mapNotNull { it["builtinKey"]?.jsonPrimitive?.contentOrNull }.toSet() == Rules.BUILTIN_PRESET_KEYS.toSet() }
    }

    @Test
    fun aReminderIsSetAndCleared() {
        boot()
        skipSetup()
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        ui.openMe("me-reminders")
        ui.tap("rem-day-1")
        ui.tap("rem-day-3")
        ui.fill("rem-time", "07:30")
        ui.tap("rem-save")
        // Days 1 and 3 and the time are stored as exactly this JSON.
        ui.waitUntil(10_000) { settings()["reminder"].toString() == """{"weekdays":[1,3],"time":"07:30"}""" }
        assertTrue(alarms.scheduledAlarms.isNotEmpty())
        ui.tap("rem-off")
        // Turning the reminder off stores JSON null and leaves no scheduled alarms.
        ui.waitUntil(10_000) { settings()["reminder"].toString() == "null" }
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun dataIsExportedInspectedImportedAndCleared() {
        val scenario = boot()
        skipSetup()
        call("weights.save", """{"id":null,"weightKg":80.0,"measuredAt":null}""")
        call("trainings.backfill", """{"date":"2024-01-02","exercises":[{"exerciseId":"b0002","nameSnapshot":"Push-up",
            "recordMode":"reps","sets":[{"result":"done","actualReps":10}]}]}""")
        val file = Uri.parse("content://test.docs/backup.json")
        val out = ByteArrayOutputStream()
        val resolver = shadowOf(app.contentResolver)
        // The shadow resolver routes writes to this URI into out.
        resolver.registerOutputStream(file, out)
        ui.openMe("me-data")
        ui.tap("data-export")
        pick(scenario, file)
        // The export counts as written once any bytes have arrived.
        ui.waitUntil(10_000) { out.size() > 0 }

        // Deleting the only weight makes the import visible: the count goes from 0 back to 1.
        call("weights.delete", """{"id":"${list("weights.list").single().str("id")}"}""")
        // The import reads the exported bytes back from the same URI.
        resolver.registerInputStreamSupplier(file) { out.toByteArray().inputStream() }
        ui.tap("data-import")
        pick(scenario, file)
        // The preview lists one training before the import is confirmed.
        ui.waitFor(hasText("${t("history.title")} 1", substring = true))
        ui.inDialog(t("data.importGo"))
        ui.waitUntil(10_000) { list("weights.list").size == 1 }

        ui.tap("data-clear")
        // Clearing requires typing the confirmation word into the dialog.
        ui.fill("dialog-input", t("data.clearWord"))
        ui.inDialog(t("data.clearGo"))
        // Clearing all data sends the app back to setup.
        ui.waitFor(hasTestTag("setup-start"))
        assertTrue(list("weights.list").isEmpty() && list("trainings.list").isEmpty())
    }

    @Test
    fun aboutShowsAndFeedbackIsSentWithAnAttachment() {
        val server = FeedbackServer().start()
        // The feedback base URL is global state. It is pointed at the local server and restored in
        // finally, even if the test fails.
        val base = Feedback.BASE_URL
        Feedback.BASE_URL = server.baseUrl
        try {
            val scenario = boot()
            skipSetup()
            // Registering the provider lets the picked content URI resolve for the attachment.
            Robolectric.setupContentProvider(TestDocs::class.java, "test.docs")
            val png = Uri.parse("content://test.docs/shot.png")
            val bytes = byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10, 1, 2)
            // The shadow resolver serves these bytes for the URI, and the server must receive the
            // same bytes.
            shadowOf(app.contentResolver).registerInputStream(png, bytes.inputStream())
            ui.openMe("me-about")
            ui.waitFor(hasText(t("about.privacyText")))
            assertTrue(ui.shows("1.0"))
            ui.tap("back")

            ui.tap("me-feedback")
            ui.fill("feedback-description", "Timer stops")
            ui.onNode(hasText(t("feedback.attach"))).performClick()
            pick(scenario, png)
            ui.waitFor(hasText(t("feedback.remove"), substring = true))
            ui.tap("feedback-submit")
            ui.waitFor(hasText(t("feedback.success")))
            // Exactly one report reached the server. Its attachmentIds name the upload whose bytes
            // must equal the picked ones.
            val report = server.reports.single()
            assertEquals("Timer stops", report.str("description"))
            val ids = report.getValue("attachmentIds").jsonArray.map { it.jsonPrimitive.content }
            assertArrayEquals(bytes, server.uploads.getValue(ids.single()).bytes)
        } finally {
            Feedback.BASE_URL = base
            server.stop()
        }
    }
}
