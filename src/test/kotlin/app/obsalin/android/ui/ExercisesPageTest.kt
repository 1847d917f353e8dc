/*
 * Tests the exercise library and the stats tab against the 16 exercises the app ships with. The
 * library test narrows the list by search and body part, then creates, edits and deletes a custom
 * exercise. It checks each step both by counting exercise-item nodes on screen and through
 * exercises.search on the core. The stats test seeds two trainings and two weight readings through
 * the core, then reads the weekly chart's state description to count its bars.
 */
package app.obsalin.android.ui

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import app.obsalin.android.AppTest
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test
import java.time.LocalDate

/** Jobs 8 and 9: the exercise library and the stats tab. */
class ExercisesPageTest : AppTest() {
    private fun items() = ui.onAllNodes(hasTestTag("exercise-item")).fetchSemanticsNodes().size

    /**
     * q is inserted into the JSON unescaped, so it must not contain quotes or backslashes.
     */
    private fun search(q: String) = json("exercises.search", """{"query":"$q"}""").jsonArray

    @Test
    fun exercisesAreSearchedFilteredCreatedEditedAndDeleted() {
        boot()
        skipSetup()
        ui.openMe("me-exercises")
        ui.waitUntil(10_000) { items() == 16 }
        ui.fill("exercise-search", "barbell")
        // Three shipped exercises match barbell. The upper legs filter then leaves two, and the
        // bench press is not among them.
        ui.waitUntil(10_000) { items() == 3 }
        ui.tap("part-upper legs")
        ui.waitUntil(10_000) { items() == 2 && !ui.shows("Barbell bench press") }
        ui.tap("exercise-clear")
        ui.waitUntil(10_000) { items() == 16 }

        ui.tap("exercise-add")
        ui.fill("ex-name-en", "push-up")
        // Typing the name of a shipped exercise shows the exact-duplicate warning before any save.
        ui.waitFor(hasText(t("ex.dupExact"), substring = true))
        ui.fill("ex-name-en", "Ring dip")
        // Each tap picks one chip of the form: body part, equipment, target and record mode.
        listOf("ex-part-upper arms", "ex-equip-body weight", "ex-target-triceps", "ex-mode-reps").forEach { ui.tap(it) }
        ui.fill("ex-steps", "Lower slowly")
        ui.tap("ex-save")
        // The edit button appearing marks the save as done.
        ui.waitFor(hasTestTag("exercise-edit"))
        val made = search("Ring dip").single().jsonObject
        assertEquals("custom", made["source"]!!.jsonPrimitive.content)
        assertEquals("reps", made["recordMode"]!!.jsonPrimitive.content)

        ui.tap("exercise-edit")
        ui.fill("ex-name-en", "Ring dips")
        ui.tap("ex-save")
        ui.waitUntil(10_000) { search("Ring dips").size == 1 }

        ui.waitFor(hasTestTag("exercise-delete"))
        ui.tap("exercise-delete")
        ui.inDialog(t("common.delete"))
        // search("Ring") matches both the old and new names, and the list is back to the shipped
        // 16.
        ui.waitUntil(10_000) { search("Ring").isEmpty() && items() == 16 }
    }

    @Test
    fun statsShowWeeklyCountsStrengthAndWeightTrend() {
        boot()
        skipSetup()
        val today = LocalDate.now()
        // Backfills two trainings dated today, at 60 and 70 kg, so both land in this week's bar.
        listOf(60, 70).forEach { kg ->
            call("trainings.backfill", """{"date":"$today","exercises":[{"exerciseId":"b0001","nameSnapshot":"Bench",
                "recordMode":"weight_reps","sets":[{"result":"done","actualReps":5,"actualWeightKg":$kg}]}]}""")
        }
        // The first reading is stamped one day (86,400,000 ms) before now; the second passes null
        // and leaves the time to the core.
        call("weights.save", """{"id":null,"weightKg":81.0,"measuredAt":${System.currentTimeMillis() - 86_400_000}}""")
        call("weights.save", """{"id":null,"weightKg":80.0,"measuredAt":null}""")
        ui.tap("tab-stats")
        fun weekly() = ui.onNodeWithTag("weekly").fetchSemanticsNode().config[SemanticsProperties.StateDescription]
        ui.waitFor(hasTestTag("weekly"))
        // The description holds one "label: count" pair per week, so the number of ": " separators
        // is the bar count. The default range shows 4.
        assertEquals(4, weekly().split(": ").size - 1)
        // This week, the last bar, holds both trainings.
        assertEquals("2", weekly().substringAfterLast(": "))
        ui.waitFor(hasText("Barbell bench press"))
        ui.waitFor(hasTestTag("strength-chart"))
        ui.waitFor(hasTestTag("weight-chart"))
        ui.tap("stats-range-12w")
        // Switching to the 12-week range should give 12 pairs.
        ui.waitUntil(10_000) { weekly().split(": ").size - 1 == 12 }
    }
}
