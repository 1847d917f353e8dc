/*
 * Drives the train tab through the UI and checks the results in the core. It covers starting a
 * plan day, logging sets, rest alarms, blank trainings, moving and replacing exercises, skipping
 * and backfilling. activePlan sets up a plan directly through the core and trainings reads every
 * stored training. rowState matches a set row by its state description, and restAlarm checks
 * whether an alarm aimed at RestReceiver is scheduled. Each test taps through the UI, waits for a
 * tag or text to show, then asserts on the core's state.
 */
package app.obsalin.android.ui

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import app.obsalin.android.AppTest
import app.obsalin.android.platform.RestReceiver
import app.obsalin.core.ExerciseFilter
import app.obsalin.core.PlanExercise
import app.obsalin.core.PlanInput
import app.obsalin.core.PlanSet
import app.obsalin.core.RecordMode
import app.obsalin.core.SetResult
import app.obsalin.core.Training
import app.obsalin.core.TrainingDay
import app.obsalin.core.TrainingStatus
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class TrainPageTest : AppTest() {
    /** Activates a plan of days A and B, one weighted exercise of two sets each. */
    private fun activePlan() = core {
        val ex = exercises.search(ExerciseFilter()).first { it.recordMode == RecordMode.WeightReps }
        // List(2) makes two identical sets of 5 reps at 60 kg with 90 s rest.
        val sets = List(2) { PlanSet(targetReps = 5, targetWeightKg = 60.0, restS = 90) }
        val draft = plans.saveDraft(PlanInput("Strength", 3, "", listOf("Day A", "Day B").map {
            TrainingDay(name = it, exercises = listOf(PlanExercise(exerciseId = ex.id, sets = sets)))
        })).plan
        plans.activate(draft.id)
    }

    private fun trainings(): List<Training> = core { trainings.all() }

    /**
     * Whether a set is done is read from the row's semantics state description, so rows are
     * matched on that value.
     */
    private fun rowState(state: String) = hasTestTag("set-row") and SemanticsMatcher.expectValue(SemanticsProperties.StateDescription, state)

    /** Opens the sheet of the exercise at [i] on the training page. */
    private fun menu(i: Int) {
        ui.onAllNodesWithTag("exercise-menu")[i].performScrollTo().performClick()
        ui.waitFor(hasTestTag("remove-exercise"))
    }

    /** Whether a rest alarm for RestReceiver is scheduled. */
    private fun restAlarm(): Boolean = alarms(RestReceiver::class.java).isNotEmpty()

    @Test
    fun theNextPlanDayIsStartedAndABadSetIsRefusedWhileAGoodOneStartsTheRest() {
        boot()
        skipSetup()
        activePlan()
        ui.tap("tab-train")
        ui.waitFor(hasTestTag("plan-day") and hasAnyDescendant(hasText("Day A")))
        ui.tap("start-plan")
        ui.waitFor(hasTestTag("set-row"))
        // With the reps field cleared, the done tap is refused: the set stays Pending and no rest
        // alarm is scheduled.
        ui.onAllNodesWithTag("set-reps")[0].performTextReplacement("")
        ui.onAllNodesWithTag("set-done")[0].performClick()
        ui.waitFor(hasText(t("err.actual_required")))
        assertEquals(SetResult.Pending, core { trainings.inProgress() }!!.exercises[0].sets[0].result)
        assertFalse(restAlarm())
        // With 6 reps the set is recorded, the row turns done, and the rest timer and its alarm
        // start.
        ui.onAllNodesWithTag("set-reps")[0].performTextReplacement("6")
        ui.onAllNodesWithTag("set-done")[0].performClick()
        ui.waitFor(rowState("done"))
        val live = core { trainings.inProgress() }!!
        assertEquals("Day A", live.dayName)
        assertEquals(6, live.exercises[0].sets[0].actualReps)
        ui.waitFor(hasTestTag("rest"))
        assertTrue(restAlarm())
        ui.tap("rest-skip")
        // Skipping the rest cancels the alarm.
        ui.waitUntil(5_000) { !restAlarm() }
    }

    @Test
    fun aBlankTrainingIsFinishedWithAFeelingThenShownInHistoryAndEditedInDetail() {
        boot()
        skipSetup()
        ui.tap("tab-train")
        ui.tap("start-blank")
        ui.waitFor(hasText(t("live.blankHint")))
        ui.tap("add-exercise")
        ui.waitFor(hasTestTag("pick-item"))
        ui.onAllNodesWithTag("pick-item")[0].performClick()
        ui.waitFor(hasTestTag("set-done"))
        ui.onAllNodesWithTag("set-done")[0].performClick()
        ui.waitFor(rowState("done"))
        ui.tap("finish")
        ui.inDialog(t("live.end"))
        ui.waitFor(hasTestTag("summary-done"))
        // The summary counts one of three sets done, so the picked exercise came with three sets.
        assertTrue(ui.shows(t("summary.doneSets", "done" to 1, "total" to 3)))
        ui.type("feeling", "felt strong")
        ui.tap("summary-done")
        ui.waitUntil(10_000) { trainings().singleOrNull()?.feeling == "felt strong" }
        // Finishing with sets left undone stores the training as Partial.
        assertEquals(TrainingStatus.Partial, trainings().single().status)
        ui.tap("history")
        ui.waitFor(hasTestTag("training-item"))
        ui.tap("training-item")
        // A set left undone is filled in and the training saved again.
        ui.waitFor(hasText(t("set.fill")))
        // The first fill button opens the first undone set, sets[1], and the first set-reps node
        // then belongs to it, as the wait on sets[1] checks.
        ui.onAllNodesWithText(t("set.fill"))[0].performScrollTo().performClick()
        ui.waitFor(hasTestTag("set-reps"))
        ui.onAllNodesWithTag("set-reps")[0].performTextReplacement("12")
        ui.onAllNodesWithTag("set-done")[0].performClick()
        ui.tap("detail-save")
        ui.waitUntil(10_000) { trainings().single().exercises[0].sets[1].actualReps == 12 }
        // Saving from the detail page keeps the feeling entered in the summary.
        assertEquals("felt strong", trainings().single().feeling)
    }

    @Test
    fun exercisesAreMovedReplacedAndRemovedThenTheTrainingIsDiscarded() {
        boot()
        skipSetup()
        ui.tap("tab-train")
        ui.tap("start-blank")
        // Adds the first two picker items in turn, waiting each time for the card count to grow so
        // the next add starts from a settled list.
        for (i in 0..1) {
            ui.tap("add-exercise")
            ui.waitFor(hasTestTag("pick-item"))
            ui.onAllNodesWithTag("pick-item")[i].performClick()
            ui.waitUntil(10_000) { ui.onAllNodesWithTag("exercise-card").fetchSemanticsNodes().size == i + 1 }
        }
        fun ids() = core { trainings.inProgress() }!!.exercises.map { it.exerciseId }
        // a and b are the two exercise ids in their current order.
        val (a, b) = ids()
        menu(0)
        ui.tap("move-down")
        // Moving the first card down swaps the pair to [b, a].
        ui.waitUntil(10_000) { ids() == listOf(b, a) }
        menu(0)
        ui.tap("replace")
        ui.waitFor(hasTestTag("pick-item"))
        // The third picker item replaces b at the top; the wait checks that the new id is neither
        // a nor b and that a stays second.
        ui.onAllNodesWithTag("pick-item")[2].performClick()
        ui.waitUntil(10_000) { ids().let { it.size == 2 && it[0] !in setOf(a, b) && it[1] == a } }
        // Removes the second card, a, leaving a single exercise.
        menu(1)
        ui.tap("remove-exercise")
        ui.waitUntil(10_000) { ids().size == 1 }
        ui.tap("discard")
        ui.inDialog(t("live.discard"))
        ui.waitUntil(10_000) { core { trainings.inProgress() } == null }
        // Discarding leaves no stored training at all.
        assertEquals(emptyList<Training>(), trainings())
    }

    @Test
    fun theNextPlanDayIsSkipped() {
        boot()
        skipSetup()
        activePlan()
        ui.tap("tab-train")
        ui.waitFor(hasTestTag("plan-day") and hasAnyDescendant(hasText("Day A")))
        // Once confirmed, Day A is stored as a Skipped training and the next day offered becomes
        // Day B.
        ui.tap("skip")
        ui.inDialog(t("train.skipConfirm"))
        ui.waitFor(hasTestTag("plan-day") and hasAnyDescendant(hasText("Day B")))
        val skipped = trainings().single()
        assertEquals(TrainingStatus.Skipped, skipped.status)
        assertEquals("Day A", skipped.dayName)
    }

    @Test
    fun aPastTrainingIsBackfilledFromAPlanDayButNotForAFutureDate() {
        boot()
        skipSetup()
        activePlan()
        ui.tap("tab-train")
        ui.tap("backfill")
        // backfill-day-1 selects the second day, Day B, as the saved day name shows.
        ui.tap("backfill-day-1")
        ui.waitFor(hasTestTag("set-done"))
        ui.onAllNodesWithTag("set-done")[0].performScrollTo().performClick()
        ui.waitFor(rowState("done"))
        // A date one day ahead is refused with err.future_date, and nothing is stored.
        ui.fill("backfill-date", LocalDate.now().plusDays(1).toString())
        ui.tap("backfill-save")
        ui.waitFor(hasText(t("err.future_date")))
        assertEquals(emptyList<Training>(), trainings())
        // Two days back is accepted. With one of two sets done the backfilled training is Partial,
        // and no training is left in progress.
        val day = LocalDate.now().minusDays(2).toString()
        ui.fill("backfill-date", day)
        ui.tap("backfill-save")
        ui.waitFor(hasTestTag("training-item"))
        val saved = trainings().single()
        assertEquals(day, saved.date)
        assertEquals("Day B", saved.dayName)
        assertEquals(TrainingStatus.Partial, saved.status)
        assertNull(core { trainings.inProgress() })
    }
}
