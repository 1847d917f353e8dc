/*
 * Checks the pure helpers in Rules directly, without CoreBase or the bridge. The tests cover day
 * rotation, set finishing and training status, week and date math, name normalizing and
 * similarity, and strength and unit conversions. Each test builds its inputs in place, and the day
 * and ex helpers make the smallest values these rules read.
 */
package app.obsalin.core

import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the plan, training, stats and exercise jobs rest on. */
class RulesTest {
    /**
     * A day with no exercises, built from its id alone.
     */
    private fun day(id: String) = TrainingDay(id, id, emptyList())
    /**
     * One exercise holding one set per given result, in the given order.
     */
    private fun ex(vararg results: SetResult) =
        TrainingExercise("e", "b1", "Bench", RecordMode.Reps, results.map { TrainingSet(result = it) })

    @Test
    fun nextDayRotates() {
        val days = listOf(day("a"), day("b"), day("c"))
        // Gives the index after the last trained day, wrapping from the end back to 0; with no
        // last day, or one no longer in the list, it restarts at 0, and an empty list gives -1.
        assertEquals(0, Rules.nextDayIndex(days, null))
        assertEquals(2, Rules.nextDayIndex(days, "b"))
        assertEquals(0, Rules.nextDayIndex(days, "c"))
        assertEquals(0, Rules.nextDayIndex(days, "gone"))
        assertEquals(-1, Rules.nextDayIndex(emptyList(), null))
    }

    @Test
    fun finishedSetsAndResult() {
        // Finishing turns Pending into NotDone and keeps Skipped and Done as they are.
        val finished = Rules.finishSets(ex(SetResult.Pending, SetResult.Skipped, SetResult.Done).sets).map { it.result }
        assertEquals(listOf(SetResult.NotDone, SetResult.Skipped, SetResult.Done), finished)
        // Completed needs every set done; a skipped set, or no exercises at all, leaves Partial.
        assertEquals(TrainingStatus.Completed, Rules.resultOf(listOf(ex(SetResult.Done), ex(SetResult.Done))))
        assertEquals(TrainingStatus.Partial, Rules.resultOf(listOf(ex(SetResult.Done, SetResult.Skipped))))
        assertEquals(TrainingStatus.Partial, Rules.resultOf(emptyList()))
    }

    @Test
    fun datesAndWeeks() {
        // 2024-03-07 is a Thursday; its week starts on Monday 2024-03-04.
        assertEquals(LocalDate.parse("2024-03-04"), Rules.weekStart(LocalDate.parse("2024-03-07")))
        assertEquals(LocalDate.parse("2024-03-04"), Rules.weekStart(LocalDate.parse("2024-03-04")))
        // A Sunday belongs to the week that started the Monday before, here across a month
        // boundary.
        assertEquals(LocalDate.parse("2024-02-26"), Rules.weekStart(LocalDate.parse("2024-03-03")))
        // Going back two days from March 1st passes February 29th, since 2024 is a leap year.
        assertEquals(LocalDate.parse("2024-02-28"), Rules.addDays(LocalDate.parse("2024-03-01"), -2))
        // 2024-03-01T23:30Z is already March 2nd in Tokyo.
        val ms = 1_709_335_800_000L
        assertEquals(LocalDate.parse("2024-03-01"), Rules.localDate(ms, TimeZone.UTC))
        assertEquals(LocalDate.parse("2024-03-02"), Rules.localDate(ms, TimeZone.of("Asia/Tokyo")))
    }

    @Test
    fun namesCompareNormalized() {
        // Spaces, hyphens and punctuation, including the full-width "！", are removed and letters
        // are lowercased.
        assertEquals("benchpress", Rules.normalize(" Bench-Press "))
        assertEquals("卧推", Rules.normalize("卧 推！"))
        assertEquals(1.0, Rules.similarity("Bench Press", "bench-press"), 0.0)
        // 0.6 is the line between similar and not similar in these checks; an empty name is
        // similar to nothing.
        assertTrue(Rules.similarity("Bench Presses", "Bench Press") >= 0.6)
        assertTrue(Rules.similarity("Plank", "Bench Press") < 0.6)
        assertEquals(0.0, Rules.similarity("", "x"), 0.0)
    }

    @Test
    fun strengthAndUnits() {
        // Epley: 100 x (1 + 6/30) = 120.
        assertEquals(120.0, Rules.epley(100.0, 6), 1e-9)
        assertEquals(100.0, Rules.lbToKg(Rules.kgToLb(100.0)), 1e-9)
        // 180 cm is about 70.87 in, which rounds to 5 ft 11; 182.88 cm is exactly 72 in, which
        // gives 6 ft 0 rather than 5 ft 12.
        assertEquals(5 to 11, Rules.cmToFtIn(180.0))
        assertEquals(6 to 0, Rules.cmToFtIn(182.88))
        // A goal is valid when it is not blank; surrounding spaces do not make it invalid.
        assertTrue(Rules.validGoal(" get stronger "))
        assertTrue(!Rules.validGoal("  "))
    }
}
