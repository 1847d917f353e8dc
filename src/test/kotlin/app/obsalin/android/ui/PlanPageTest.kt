/*
 * Exercises the plan tab through the UI on a core whose plans are built directly with its plans
 * API. The draft helper saves a two-day plan and returns it, activate promotes a saved draft, and
 * openDraft opens the draft segment and waits for the plan view. Each test then taps through
 * activating, deleting or editing. Afterwards it checks both what the UI shows and what the core
 * stores as active, draft and ended plans.
 */
package app.obsalin.android.ui

import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.performClick
import app.obsalin.android.AppTest
import app.obsalin.core.ExerciseFilter
import app.obsalin.core.Plan
import app.obsalin.core.PlanExercise
import app.obsalin.core.PlanInput
import app.obsalin.core.PlanSet
import app.obsalin.core.RecordMode
import app.obsalin.core.TrainingDay
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PlanPageTest : AppTest() {
    /** Saves a draft of days A and B, one weighted exercise each; returns it. */
    private fun draft(name: String): Plan = core {
        // Picks the first seeded exercise recorded as weight and reps; first throws if there is
        // none.
        val ex = exercises.search(ExerciseFilter()).first { it.recordMode == RecordMode.WeightReps }
        val sets = listOf(PlanSet(targetReps = 5, targetWeightKg = 60.0, restS = 90))
        // Both days get the same single set of 5 reps at 60 kg with 90 s rest.
        plans.saveDraft(PlanInput(name, 3, "", listOf("Day A", "Day B").map {
            TrainingDay(name = it, exercises = listOf(PlanExercise(exerciseId = ex.id, sets = sets)))
        })).plan
    }

    private fun activate(plan: Plan) = core { plans.activate(plan.id) }

    private fun openDraft() {
        ui.tap("tab-plan")
        ui.tap("seg-plan/draft")
        ui.waitFor(hasTestTag("plan-view"))
    }

    @Test
    fun aDraftIsActivatedAndShownAsTheActivePlan() {
        boot()
        skipSetup()
        draft("Strength")
        openDraft()
        ui.tap("activate-draft")
        ui.waitFor(hasTestTag("edit-plan"))
        assertTrue(ui.shows("Strength"))
        // Activation moves the draft to active, so the draft slot is empty afterwards.
        assertEquals("Strength", core { plans.active() }?.name)
        assertNull(core { plans.draft() })
    }

    @Test
    fun aDraftIsDeletedAfterConfirming() {
        boot()
        skipSetup()
        draft("Strength")
        openDraft()
        ui.tap("delete-draft")
        ui.inDialog(t("common.delete"))
        ui.waitFor(hasText(t("plan.noDraft")))
        assertNull(core { plans.draft() })
    }

    @Test
    fun theActivePlanIsEditedInADayItsExerciseAndASet() {
        boot()
        skipSetup()
        activate(draft("Strength"))
        ui.tap("tab-plan")
        ui.tap("edit-plan")
        ui.waitFor(hasTestTag("edit-day"))
        // Opens the first day, Day A; Day B must come through unchanged, as the last assertion
        // checks.
        ui.onAllNodesWithTag("edit-day")[0].performClick()
        ui.waitFor(hasTestTag("day-name"))
        ui.fill("day-name", "Push")
        // Reps are set to 8 before a set is added; the test expects the added set to carry 8 as
        // well, giving [8, 8].
        ui.fill("plan-set-reps", "8")
        ui.tap("plan-add-set")
        ui.tap("day-add-exercise")
        ui.waitFor(hasTestTag("pick-item"))
        // Index 1 picks a further picker item, so the day ends up with two exercises.
        ui.onAllNodesWithTag("pick-item")[1].performClick()
        ui.waitUntil(10_000) { ui.onAllNodesWithTag("day-exercise").fetchSemanticsNodes().size == 2 }
        ui.tap("day-done")
        ui.tap("plan-save")
        // Saving raises the plan's version, so a version above 1 shows that the save has landed.
        ui.waitUntil(10_000) { core { plans.active() }!!.version > 1 }
        val day = core { plans.active() }!!.days[0]
        assertEquals("Push", day.name)
        assertEquals(listOf(8, 8), day.exercises[0].sets.map { it.targetReps })
        assertEquals(2, day.exercises.size)
        assertEquals("Day B", core { plans.active() }!!.days[1].name)
    }

    @Test
    fun anEditTheCoreRefusesKeepsTheEditorAndThePlan() {
        boot()
        skipSetup()
        activate(draft("Strength"))
        ui.tap("tab-plan")
        ui.tap("edit-plan")
        ui.waitFor(hasTestTag("plan-name"))
        // An empty name is refused with err.bad_plan_name. The editor stays open, as the weekly
        // target label shows, and the stored name is unchanged.
        ui.fill("plan-name", "")
        ui.tap("plan-save")
        ui.waitFor(hasText(t("err.bad_plan_name")))
        assertTrue(ui.shows(t("plan.weeklyTarget")))
        assertEquals("Strength", core { plans.active() }!!.name)
    }

    @Test
    fun activatingAnotherDraftEndsThePlanWhichIsListedAndDeleted() {
        boot()
        skipSetup()
        activate(draft("Old"))
        draft("New")
        openDraft()
        // The translated notice is trimmed so that surrounding whitespace does not break the
        // substring match.
        ui.waitFor(hasText(t("plan.draftReplaces", "name" to "Old").trim(), substring = true))
        ui.tap("activate-draft")
        ui.waitFor(hasTestTag("edit-plan"))
        // Activating New ends Old, which then appears in the ended segment, where it can be
        // deleted.
        ui.tap("seg-plan/ended")
        ui.waitFor(hasTestTag("ended-item") and hasAnyDescendant(hasText("Old")))
        ui.tap("ended-item")
        ui.tap("delete-ended")
        ui.inDialog(t("common.delete"))
        ui.waitFor(hasText(t("plan.noEnded")))
        assertEquals(emptyList<Plan>(), core { plans.ended() })
        assertEquals("New", core { plans.active() }?.name)
    }
}
