/*
 * Drives the exercise library, backup and conversation ops end to end: each step calls an op by
 * name with a JSON argument string and reads back the JSON it answers, using helpers inherited
 * from CoreBase. Each test builds its own state through the same ops it checks, so the order of
 * steps matters. A custom exercise must exist before a plan uses it, and that plan must be deleted
 * before the exercise can be. Expected refusals are checked by their error codes through fails.
 * RemindersTest swaps in the app's AndroidNotifier, so the reminder op reaches its argument checks
 * rather than answering reminders_unsupported as it does in SettingsOpsTest.
 */
package app.obsalin.core

import app.obsalin.android.platform.AndroidNotifier
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Exercise library, backup, conversations. */
class LibraryDataTest : CoreBase() {
    /**
     * Takes the id of each object in a JSON array answer, in the answer's order; a test that does
     * not care about order sorts the result first.
     */
    private fun ids(json: String) = arr(json).map { it.jsonObject.getValue("id").jsonPrimitive.content }
    /**
     * Builds the draft body for exercises.save with only an English name; part defaults to chest,
     * and the test passes "wings" instead to get bad_body_part.
     */
    private fun draft(name: String, part: String = "chest") =
        """{"names":{"en":"$name"},"bodyPart":"$part","equipment":"cable","target":"pectorals","recordMode":"weight_reps"}"""

    @Test
    fun searchDetailAndCustomExercises() {
        // Only the string form of bodyParts is checked, so this shows chest is present anywhere in
        // it, not its position.
        assertTrue("chest" in obj(call("exercises.lists")).getValue("bodyParts").toString())
        // The hyphenated query finds b1 alone, and a bodyPart filter with no query narrows the
        // list to b2.
        assertEquals(listOf("b1"), ids(call("exercises.search", """{"query":"flat-bench"}""")))
        assertEquals(listOf("b2"), ids(call("exercises.search", """{"bodyPart":"waist"}""")))
        assertEquals(2, obj(call("exercises.get", """{"id":"b1"}""")).getValue("steps").jsonObject.getValue("en").jsonArray.size)
        // The lowercase "bench press" is an exact match for b1, so exact duplicate checks ignore
        // case.
        val dup = obj(call("exercises.checkDuplicate", """{"names":["bench press"],"bodyPart":null,"equipment":null,"excludeId":null}"""))
        assertEquals("b1", dup.getValue("exact").jsonObject.getValue("id").jsonPrimitive.content)
        // "Bench Presses" is no exact match but comes back as similar to b1; RulesTest shows that
        // pair scoring at least 0.6.
        val similar = obj(call("exercises.checkDuplicate", """{"names":["Bench Presses"],"bodyPart":"chest","equipment":"barbell","excludeId":null}"""))
        assertEquals("null", similar.getValue("exact").toString())
        assertEquals(listOf("b1"), ids(similar.getValue("similar").toString()))

        // "Flat Bench" collides with b1, which the flat-bench search above found, so a new custom
        // exercise with that name is refused.
        fails("duplicate") { call("exercises.save", """{"id":null,"draft":${draft("Flat Bench")}}""") }
        fails("bad_body_part") { call("exercises.save", """{"id":null,"draft":${draft("Fly", "wings")}}""") }
        // A built-in can be neither overwritten through save with its id nor deleted.
        fails("builtin_readonly") { call("exercises.save", """{"id":"b1","draft":${draft("Fly")}}""") }
        fails("builtin_readonly") { call("exercises.delete", """{"id":"b1"}""") }
        // The first save with a null id creates the exercise and answers its id; saving again
        // under that id edits it and answers version 1, even under a new name.
        val id = field(call("exercises.save", """{"id":null,"draft":${draft("Cable Fly")}}"""), "id")
        assertEquals("1", field(call("exercises.save", """{"id":"$id","draft":${draft("Cable Fly Low")}}"""), "version"))
        assertEquals(listOf(id), ids(call("exercises.search", """{"source":"custom"}""")))

        // Points DRAFT's b2 entry at the custom exercise and turns its duration_s:30 target into
        // 12 reps at 10 kg.
        val plan = DRAFT.replace("\"b2\"", "\"$id\"").replace("duration_s\":30", "reps\":12,\"weight_kg\":10")
        tool("save_plan_draft", plan)
        // Once a saved plan draft refers to the exercise, usage counts one plan and delete fails
        // with in_use; deleting the draft plan frees it.
        assertEquals("1", field(call("exercises.usage", """{"id":"$id"}"""), "plans"))
        fails("in_use") { call("exercises.delete", """{"id":"$id"}""") }
        call("plans.delete", """{"id":"${field(call("plans.draft"), "id")}"}""")
        call("exercises.delete", """{"id":"$id"}""")
        // A deleted exercise reads back as the JSON literal null, not as an error.
        assertEquals("null", call("exercises.get", """{"id":"$id"}"""))
    }

    @Test
    fun exportInspectClearImport() {
        // Fills each area a backup should carry: profile, weight, memory, a custom exercise and
        // one media file of three bytes.
        call("profile.save", PROFILE)
        call("weights.save", """{"id":null,"weightKg":75,"measuredAt":null}""")
        call("memories.save", """{"id":null,"category":"schedule","text":"Mornings only"}""")
        val custom = field(call("exercises.save", """{"id":null,"draft":${draft("Cable Fly")}}"""), "id")
        run { media.write("photos/a.jpg", byteArrayOf(1, 2, 3)) }
        // data.export answers the backup document as a JSON string, so it is decoded once to get
        // the raw text, then wrapped under "text" for inspect and import.
        val doc = Json.decodeFromString<String>(call("data.export"))
        val text = buildJsonObject { put("text", doc) }.toString()
        val info = obj(call("data.inspect", text))
        // Inspect only reports on the backup; here it counts the one media file.
        assertEquals(1, info.getValue("files").jsonPrimitive.int)
        fails("backup_invalid") { call("data.inspect", """{"text":"{}"}""") }
        // Raising the version field in the exported text makes inspect refuse the backup as too
        // new.
        fails("backup_too_new") { call("data.inspect", buildJsonObject { put("text", doc.replace("\"version\":1", "\"version\":9")) }.toString()) }

        // Clear leaves no profile or memories, only the built-in presets and the three built-in
        // exercises, and the media file is gone.
        call("data.clear")
        assertEquals("null", call("profile.get"))
        assertEquals("[]", call("memories.list"))
        assertEquals(Rules.BUILTIN_PRESET_KEYS.size, arr(call("presets.list")).size)
        assertEquals(listOf("b1", "b2", "b3"), ids(call("exercises.search")).sorted())
        assertNull(run { media.read("photos/a.jpg") })

        // Importing the same text restores every area, including the custom exercise under its old
        // id and all three bytes of the file.
        call("data.import", text)
        assertEquals("novice", field(call("profile.get"), "experience"))
        assertEquals(1, arr(call("weights.list")).size)
        assertEquals("Mornings only", field(arr(call("memories.list"))[0].toString(), "text"))
        // exercises.get answers names as a list of objects with text, unlike the language map a
        // draft sends.
        val names = obj(call("exercises.get", """{"id":"$custom"}""")).getValue("names").jsonArray
        assertEquals("Cable Fly", names.single().jsonObject.getValue("text").jsonPrimitive.content)
        assertEquals(3, run { media.read("photos/a.jpg") }?.size)
    }

    @Test
    fun listRenameAndDeleteConversationsWithTheirMedia() {
        // Writes the fixtures straight to the store: c1 holds one user message with a photo
        // attachment at media/p.jpg, and c2 has no messages.
        run {
            media.write("media/p.jpg", byteArrayOf(1, 2, 3))
            store.write {
                store.putConversation(Conversation("c1", "Leg day", null, 1, 2))
                store.putMessage(ChatMessage("m1", "c1", MessageRole.User, MessageStatus.Done, null, null, 3,
                    listOf(Part.Text("How is my squat form?")), listOf(Attachment("a1", AttachmentKind.Photo, "image/jpeg", "media/p.jpg"))))
                store.putConversation(Conversation("c2", "Other", null, 1, 1))
            }
        }
        assertEquals(2, arr(call("chat.list", """{"query":""}""")).size)
        // Search matches message text whatever its case, and each hit carries its conversation
        // under "conversation".
        val found = arr(call("chat.list", """{"query":"SQUAT"}"""))
        assertEquals("c1", found.single().jsonObject.getValue("conversation").jsonObject.getValue("id").jsonPrimitive.content)
        // The title is trimmed before it is stored; a title that is blank after trimming is
        // refused.
        call("chat.rename", """{"id":"c1","title":" Legs "}""")
        assertEquals("Legs", run { store.conversation("c1") }?.title)
        fails("bad_title") { call("chat.rename", """{"id":"c1","title":" "}""") }
        // Deleting c1 removes its messages and the photo its attachment named, so media ends up
        // empty.
        call("chat.delete", """{"id":"c1"}""")
        assertEquals("[]", call("chat.list", """{"query":"squat"}"""))
        assertTrue(run { store.messages("c1") }.isEmpty())
        assertTrue(run { media.list() }.isEmpty())
    }
}

/** Reminders on a platform that delivers them (the app's AndroidNotifier). */
class RemindersTest : CoreBase() {
    /**
     * The app's notifier with its language fixed to en; context comes from CoreBase.
     */
    override fun notifier(): Notifier = AndroidNotifier(context) { "en" }

    @Test
    fun aBadReminderIsRefused() {
        // "7:30" is refused as a time while the same weekday with "07:30" passes on to the weekday
        // check, where 8 is refused.
        fails("bad_time") { call("settings.setReminder", """{"reminder":{"weekdays":[1],"time":"7:30"}}""") }
        fails("bad_weekdays") { call("settings.setReminder", """{"reminder":{"weekdays":[8],"time":"07:30"}}""") }
    }
}
