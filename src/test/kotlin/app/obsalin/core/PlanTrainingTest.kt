/*
 * Covers the plan lifecycle, trainings, stats and undo, through bridge ops and tool calls. The
 * helpers build on each other: draft saves DRAFT with the save_plan_draft tool and returns its
 * plan_id, and activePlan activates a fresh draft. day shifts the core's own today by a number of
 * days, so dates follow the core clock rather than the machine's. A plan goes from draft to active
 * to ended, and each state refuses ops the others allow, so the steps in a test must keep that
 * order.
 */
package app.obsalin.core

import kotlinx.datetime.LocalDate
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.double
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Plans, trainings, stats, and the tools' change records with undo. */
class PlanTrainingTest : CoreBase() {
    /**
     * Every call saves a new draft, which replaces any draft already there.
     */
    private fun draft(): String = obj(tool("save_plan_draft", DRAFT).output).getValue("plan_id").jsonPrimitive.content
    /**
     * Activating a new plan ends the one that was active before, as draftActivateUpdateEnd checks
     * through plans.ended.
     */
    private fun activePlan(): String = field(call("plans.activate", """{"id":"${draft()}"}"""), "id")
    private fun setsOf(exercise: JsonElement) = exercise.jsonObject.getValue("sets").jsonArray
    /**
     * today() answers an ISO date string; the shifted date is turned back into one for the JSON
     * bodies.
     */
    private fun day(offset: Int) = Rules.addDays(LocalDate.parse(run { today() }), offset).toString()

    @Test
    fun draftActivateUpdateEnd() {
        val first = draft()
        assertEquals(first, field(call("plans.draft"), "id"))
        // The second save reports that it replaced the first draft, which then reads back as null.
        assertEquals("true", obj(tool("save_plan_draft", DRAFT).output).getValue("replaced_existing_draft").toString())
        assertEquals("null", call("plans.get", """{"id":"$first"}"""))
        val id = field(call("plans.draft"), "id")
        val active = obj(call("plans.activate", """{"id":"$id"}"""))
        assertEquals("active", active.getValue("status").jsonPrimitive.content)
        // Activation stamps activatedAt; activating again is not_draft, and an active plan cannot
        // be deleted.
        assertTrue("activatedAt" in active)
        fails("not_draft") { call("plans.activate", """{"id":"$id"}""") }
        fails("plan_active") { call("plans.delete", """{"id":"$id"}""") }
        // With no training done yet, the next day is the plan's first, Push.
        assertEquals("Push", obj(call("plans.nextDay")).getValue("day").jsonObject.getValue("name").jsonPrimitive.content)

        // Reuses the active plan's days as they are, so only name and weeklyTarget change; the
        // update answers version 2, and a weeklyTarget of 0 is refused.
        val days = active.getValue("days").toString()
        val updated = obj(call("plans.update", """{"id":"$id","plan":{"name":"Renamed","weeklyTarget":4,"days":$days}}"""))
        assertEquals("Renamed", updated.getValue("name").jsonPrimitive.content)
        assertEquals(2, updated.getValue("version").jsonPrimitive.int)
        fails("bad_weekly_target") { call("plans.update", """{"id":"$id","plan":{"name":"X","weeklyTarget":0,"days":$days}}""") }

        // Activating another draft ends this plan, which then appears only under ended and refuses
        // updates; deleting it empties that list.
        activePlan()
        val ended = arr(call("plans.ended"))
        assertEquals(id, ended.single().jsonObject.getValue("id").jsonPrimitive.content)
        fails("plan_ended") { call("plans.update", """{"id":"$id","plan":{"name":"X","weeklyTarget":1,"days":$days}}""") }
        call("plans.delete", """{"id":"$id"}""")
        assertEquals("[]", call("plans.ended"))
    }

    @Test
    fun aSecondTrainingAndDiscardingAFinishedOneAreRefused() {
        activePlan()
        val dayId = obj(call("plans.nextDay")).getValue("day").jsonObject.getValue("id").jsonPrimitive.content
        val tid = field(call("trainings.start", """{"id":"$dayId"}"""), "id")
        // Only one training may run at a time: a second start fails even with a null day id, and a
        // finished training can no longer be discarded.
        fails("training_in_progress") { call("trainings.start", """{"id":null}""") }
        call("trainings.finish", """{"trainingId":"$tid","feeling":"good"}""")
        fails("not_in_progress") { call("trainings.discard", """{"id":"$tid"}""") }
    }

    @Test
    fun backfillTemplateAndEdit() {
        val plan = obj(call("plans.activate", """{"id":"${draft()}"}"""))
        val dayId = plan.getValue("days").jsonArray[0].jsonObject.getValue("id").jsonPrimitive.content
        // The template lists the day's exercises with their planned targets; the first set of
        // DRAFT's first exercise targets 8 reps.
        val template = arr(call("trainings.template", """{"planId":"${plan.getValue("id").jsonPrimitive.content}","trainingDayId":"$dayId"}"""))
        assertEquals(8, setsOf(template[0])[0].jsonObject.getValue("targetReps").jsonPrimitive.int)
        // exerciseFor builds an exercise outside the plan with the asked number of sets; for b1
        // the second set targets 20 kg.
        val ex = obj(call("trainings.exerciseFor", """{"exerciseId":"b1","sets":2}"""))
        assertEquals(20.0, setsOf(ex)[1].jsonObject.getValue("targetWeightKg").jsonPrimitive.double, 0.0)
        fails("unknown_exercise") { call("trainings.exerciseFor", """{"exerciseId":"zz","sets":1}""") }

        // A done set with its actual values; putting {} in the second place gives a set with no
        // result, which as in RulesTest keeps the training from being completed.
        val setDone = """{"result":"done","actualReps":10,"actualWeightKg":20}"""
        fun exercises(second: String) = """[{"exerciseId":"b1","nameSnapshot":"Bench Press","recordMode":"weight_reps","sets":[$setDone,$second]}]"""
        // Backfills yesterday by the core's clock.
        val t = obj(call("trainings.backfill", """{"date":"${day(-1)}","exercises":${exercises("{}")},"feeling":"ok"}"""))
        assertEquals("partial", t.getValue("status").jsonPrimitive.content)
        val tid = t.getValue("id").jsonPrimitive.content
        // The edit replaces the exercises: with both sets done the status becomes completed, the
        // feeling from the backfill is kept, and version becomes 1.
        val edited = obj(call("trainings.edit", """{"trainingId":"$tid","exercises":${exercises(setDone)}}"""))
        assertEquals("completed", edited.getValue("status").jsonPrimitive.content)
        assertEquals("ok", edited.getValue("feeling").jsonPrimitive.content)
        assertEquals(1, edited.getValue("version").jsonPrimitive.int)
        // A set marked done must carry its actual values.
        fails("actual_required") { call("trainings.edit", """{"trainingId":"$tid","exercises":${exercises("""{"result":"done"}""")}}""") }
    }

    @Test
    fun statsOverTrainingsAndWeights() {
        // Two done sets on today's date, 100 kg x 5 and 80 kg x 10.
        val sets = """[{"result":"done","actualReps":5,"actualWeightKg":100},{"result":"done","actualReps":10,"actualWeightKg":80}]"""
        call("trainings.backfill", """{"date":"${day(0)}","exercises":[{"exerciseId":"b1","nameSnapshot":"Bench Press","recordMode":"weight_reps","sets":$sets}]}""")
        // The 4w range gives four weeks, ending with this week and its one training; chest comes
        // first among parts, and b1 is listed as a strength exercise.
        val stats = obj(call("stats.compute", """{"range":"4w"}"""))
        assertEquals(4, stats.getValue("weeks").jsonArray.size)
        assertEquals(1, stats.getValue("weeklyCounts").jsonArray.last().jsonObject.getValue("count").jsonPrimitive.int)
        assertEquals("chest", stats.getValue("parts").jsonArray[0].jsonObject.getValue("bodyPart").jsonPrimitive.content)
        assertEquals("[\"b1\"]", stats.getValue("strengthExercises").toString())
        // There is one point for the day, with the heaviest weight, 100, and the higher Epley
        // estimate: 100 x (1 + 5/30) ≈ 116.7 beats 80 x (1 + 10/30) ≈ 106.7.
        val point = arr(call("stats.strength", """{"exerciseId":"b1","range":"all"}""")).single().jsonObject
        assertEquals(100.0, point.getValue("maxWeightKg").jsonPrimitive.double, 0.0)
        assertEquals(Rules.epley(100.0, 5), point.getValue("estimated1rmKg").jsonPrimitive.double, 1e-9)

        // Once the clock is set back, the only training lies after this week: All then shows this week.
        val later = run { store.allTrainings().single() }.copy(date = day(7))
        run { store.write { store.putTraining(later) } }
        assertEquals(1, obj(call("stats.compute", """{"range":"all"}""")).getValue("weeks").jsonArray.size)

        val now = run { now() }
        // Two weighings two days apart (86_400_000 ms a day), of 80 and 82 kg; both points are
        // kept, and the last average is their mean, 81.
        call("weights.save", """{"id":null,"weightKg":80,"measuredAt":${now - 2 * 86_400_000L}}""")
        call("weights.save", """{"id":null,"weightKg":82,"measuredAt":$now}""")
        val trend = obj(call("stats.weightTrend", """{"range":"4w"}"""))
        assertEquals(2, trend.getValue("points").jsonArray.size)
        assertEquals(81.0, trend.getValue("average").jsonArray.last().jsonObject.getValue("weightKg").jsonPrimitive.double, 1e-9)
    }

    @Test
    fun toolChangesCanBeUndoneOnce() {
        // A tool that writes data answers a RecordCard part whose changeId names the change; undo
        // answers the string "undone" and removes the weight.
        val out = tool("add_weight", """{"weight_kg":70}""")
        val change = (out.parts.single() as Part.RecordCard).changeId
        assertEquals("\"undone\"", call("chat.undo", """{"id":"$change"}"""))
        assertEquals("[]", call("weights.list"))
        // A change can be undone only once; a second undo is cannot_undo.
        fails("cannot_undo") { call("chat.undo", """{"id":"$change"}""") }
        // Tool failures come back as error outputs rather than exceptions: log_set here, an
        // unknown tool name, and a plan draft missing its fields, whose output mentions invalid
        // arguments.
        assertTrue(tool("log_set", """{"set_id":"x","result":"done"}""").isError)
        assertTrue(tool("no_such_tool", "{}").isError)
        assertTrue(tool("save_plan_draft", """{"name":"x"}""").output.contains("invalid arguments"))
    }
}
