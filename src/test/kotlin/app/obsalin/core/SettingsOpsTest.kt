/*
 * Exercises the bridge and the settings-side ops with CoreBase's defaults, so no model is
 * reachable and reminders are unsupported. Each test creates what it checks through the ops
 * themselves. Checks follow one pattern: answers are read as JSON, and refusals are matched by
 * their error codes through fails.
 */
package app.obsalin.core

import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Bridge, setup, models (no network), profile, weights, memory, settings, presets, reminders. */
class SettingsOpsTest : CoreBase() {
    /**
     * Body for setup.complete, embedding PROFILE; the goal is swapped for a blank one to get
     * bad_goal.
     */
    private val setup = """{"profile":$PROFILE,"weightKg":80,"goal":"get stronger"}"""

    @Test
    fun bridgeRejectsUnknownOpAndTakesBlankArgs() {
        // An unknown op name is refused with unknown_op, and settings.get accepts an empty
        // argument string.
        fails("unknown_op") { call("nope.op") }
        assertEquals("en", field(call("settings.get", ""), "language"))
        // With no provider saved, home lists no usable model.
        assertEquals("[]", obj(call("app.home")).getValue("usable").toString())
    }

    @Test
    fun setupWithoutModelWaitsForOne() {
        fails("bad_goal") { call("setup.complete", setup.replace("get stronger", " ")) }
        // Setup succeeds without a model and leaves its generation job at WaitingModel; it marks
        // setup done, cannot be run twice, and retry is refused while the job has not failed.
        call("setup.complete", setup)
        assertEquals(JobStatus.WaitingModel, coreJson.decodeFromString(GenerationJob.serializer(), call("setup.job")).status)
        assertTrue(obj(call("settings.get")).getValue("setupDone").jsonPrimitive.boolean)
        fails("setup_done") { call("setup.complete", setup) }
        fails("not_failed") { call("setup.retry") }
    }

    @Test
    fun modelsAreTestedBeforeSave() {
        // The catalog holds one entry for each ProviderKind.
        assertEquals(ProviderKind.entries.size, arr(call("models.catalog")).size)
        // A missing key comes back as a test result with error api_key_required rather than as a
        // thrown error, but a custom provider without baseUrl throws base_url_required.
        assertEquals("api_key_required", field(call("models.test", """{"kind":"openai","modelId":"gpt-4o"}"""), "error"))
        fails("base_url_required") { call("models.test", """{"kind":"custom","modelId":"m"}""") }
        // Save refuses a draft that has not passed a test, so the provider list stays empty.
        fails("not_tested") { call("models.save", """{"kind":"ollama","modelId":"llama3"}""") }
        assertEquals("[]", call("models.providers"))
    }

    @Test
    fun profileAndWeights() {
        // Replaces PROFILE's 180 with 20, a height the check refuses.
        fails("bad_height") { call("profile.save", PROFILE.replace("180", "20")) }
        call("profile.save", PROFILE)
        // Saving the same profile a second time answers version 1.
        assertEquals("1", field(call("profile.save", PROFILE), "version"))
        val id = field(call("weights.save", """{"id":null,"weightKg":80.5,"measuredAt":null}"""), "id")
        // Editing keeps the id and bumps version to 1; after that, 10 kg is refused,
        // Long.MAX_VALUE as measuredAt is in the future, and an unknown id is not_found.
        val edited = obj(call("weights.save", """{"id":"$id","weightKg":81,"measuredAt":null}"""))
        assertEquals(81.0, edited.getValue("weightKg").jsonPrimitive.double, 0.0)
        assertEquals(1L, edited.getValue("version").jsonPrimitive.long)
        fails("bad_weight") { call("weights.save", """{"id":null,"weightKg":10,"measuredAt":null}""") }
        fails("future_time") { call("weights.save", """{"id":null,"weightKg":70,"measuredAt":${Long.MAX_VALUE}}""") }
        fails("not_found") { call("weights.save", """{"id":"x","weightKg":70,"measuredAt":null}""") }
        // Only the edited entry is left, since none of the failed saves added anything.
        assertEquals(1, arr(call("weights.list")).size)
        call("weights.delete", """{"id":"$id"}""")
        assertEquals("[]", call("weights.list"))
    }

    @Test
    fun memoriesAndTheMemorySwitch() {
        // The text is trimmed, and a memory saved through this op gets source user; an edit keeps
        // createdAt and bumps version to 1.
        val m = obj(call("memories.save", """{"id":null,"category":"injury","text":" bad knee "}"""))
        assertEquals("bad knee", m.getValue("text").jsonPrimitive.content)
        assertEquals("user", m.getValue("source").jsonPrimitive.content)
        val id = m.getValue("id").jsonPrimitive.content
        val edited = obj(call("memories.save", """{"id":"$id","category":"injury","text":"left knee"}"""))
        assertEquals(m.getValue("createdAt"), edited.getValue("createdAt"))
        assertEquals(1L, edited.getValue("version").jsonPrimitive.long)
        fails("bad_memory") { call("memories.save", """{"id":null,"category":"other","text":"  "}""") }

        // Setting values are strings; turning memory off removes save_memory from the tools
        // offered.
        call("settings.set", """{"key":"memory_enabled","value":"false"}""")
        assertFalse(obj(call("settings.get")).getValue("memoryEnabled").jsonPrimitive.boolean)
        assertTrue(run { tools.available() }.none { it.descriptor.name == "save_memory" })
        call("memories.delete", """{"id":"$id"}""")
        assertEquals("[]", call("memories.list"))
    }

    @Test
    fun languageAndUnits() {
        call("settings.set", """{"key":"language","value":"zh"}""")
        call("settings.set", """{"key":"weight_unit","value":"lb"}""")
        val s = obj(call("settings.get"))
        assertEquals("zh", s.getValue("language").jsonPrimitive.content)
        assertEquals("lb", s.getValue("weightUnit").jsonPrimitive.content)
        // Unknown values are refused, as are keys this op cannot set, such as setup_done.
        fails("bad_value") { call("settings.set", """{"key":"height_unit","value":"yards"}""") }
        fails("bad_setting") { call("settings.set", """{"key":"setup_done","value":"true"}""") }
        // A null value resets language to its default, en.
        call("settings.set", """{"key":"language","value":null}""")
        assertEquals("en", field(call("settings.get"), "language"))
    }

    @Test
    fun presetsSeedEditReorderRestore() {
        // Presets are seeded with one per builtin key, in key order; a new user preset is placed
        // after them, at a position equal to the builtin count.
        val seeded = arr(call("presets.list")).map { it.jsonObject.getValue("builtinKey").jsonPrimitive.content }
        assertEquals(Rules.BUILTIN_PRESET_KEYS, seeded)
        val mine = obj(call("presets.save", """{"id":null,"text":"How was my week?"}"""))
        assertEquals(Rules.BUILTIN_PRESET_KEYS.size, mine.getValue("position").jsonPrimitive.content.toInt())
        fails("bad_preset") { call("presets.save", """{"id":null,"text":" "}""") }
        val ids = arr(call("presets.list")).map { it.jsonObject.getValue("id").jsonPrimitive.content }
        // Reordering with just the last and first ids puts the last preset first.
        call("presets.reorder", """{"ids":["${ids.last()}","${ids.first()}"]}""")
        assertEquals(ids.last(), field(arr(call("presets.list"))[0].toString(), "id"))
        // Deleting the second builtin and then restoring brings it back at the end rather than in
        // its old place, so the count matches the start again.
        call("presets.delete", """{"id":"${ids[1]}"}""")
        call("presets.restore")
        val after = arr(call("presets.list"))
        assertEquals(ids.size, after.size)
        assertEquals(Rules.BUILTIN_PRESET_KEYS[1], after.last().jsonObject.getValue("builtinKey").jsonPrimitive.content)
    }

    @Test
    fun remindersNeedPlatformSupport() {
        // With CoreBase's notifier even a valid reminder is refused; RemindersTest uses
        // AndroidNotifier to reach the argument checks.
        fails("reminders_unsupported") {
            call("settings.setReminder", """{"reminder":{"weekdays":[1],"time":"07:30"}}""")
        }
    }
}
