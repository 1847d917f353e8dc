package app.obsalin.android.ui

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.work.WorkManager
import app.obsalin.android.AppTest
import app.obsalin.android.ui.pages.ProfileDraft
import app.obsalin.android.ui.pages.SetupState
import app.obsalin.stubs.LlmServer
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class SetupTest : AppTest() {
    private val llm = LlmServer().start()

    /** The draft lives as long as the process; each test starts as a fresh one. */
    @Before
    fun fresh() { SetupState.draft = ProfileDraft() }

    @After
    fun stop() = llm.stop()

    /**
     * Fills every profile field and moves on; the weight typed here becomes the single weight
     * entry checked at the end.
     */
    private fun profile() {
        ui.tap("setup-start")
        ui.type("nickname", "Sam")
        ui.tap("sex-male")
        ui.type("birth-year", "1990")
        ui.type("height", "180")
        ui.tap("exp-novice")
        ui.type("weight", "80")
        ui.tap("setup-next")
    }

    @Test
    fun setupTakesProfileModelAndGoalThenGeneratesTheDraft() {
        boot()
        // Takes the id of the first seeded exercise so the scripted draft names an exercise that
        // exists.
        val exercise = json("exercises.search").jsonArray.first().jsonObject["id"]!!.jsonPrimitive.content
        profile()
        ui.customModel(llm.openAiUrl)
        assertTrue(ui.shows(t("model.testOk")))
        ui.tap("setup-model-save")
        ui.waitFor(hasTestTag("setup-goal"))
        val draft = """{"name":"Stub Plan","weekly_target":3,"assumptions":"gym","days":[{"name":"Day A",""" +
            """"exercises":[{"exercise_id":"$exercise","sets":[{"reps":5,"weight_kg":60,"rest_s":90}]}]}]}"""
        ui.type("setup-goal", "Get stronger\ncall save_plan_draft $draft")
        ui.tap("setup-generate")
        // Setup is done: the chat opens with the job strip while the plan is generated.
        // The strip shows the job running unless the stand-in has already answered.
        fun succeeded() = json("setup.job").jsonObject["status"]?.jsonPrimitive?.content == "Succeeded"
        ui.waitUntil(20_000) { ui.shows(t("job.running")) || succeeded() }
        ui.waitUntil(60_000) { succeeded() }
        // The background worker was given the running job.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("generation").get().size)
        ui.waitUntil(5_000) { !ui.shows(t("job.running")) }
        ui.onNodeWithTag("tab-plan").performClick()
        ui.tap("seg-plan/draft")
        ui.waitFor(hasText("Stub Plan"))
        assertEquals("Sam", json("profile.get").jsonObject["nickname"]!!.jsonPrimitive.content)
        assertEquals(80.0, json("weights.list").jsonArray.single().jsonObject["weightKg"]!!.jsonPrimitive.content.toDouble(), 0.01)
    }

    @Test
    fun anEmptyGoalIsRefused() {
        boot()
        profile()
        // setup-later skips the model step, so the generate button is reached with the goal left
        // empty.
        ui.tap("setup-later")
        ui.tap("setup-generate")
        assertTrue(ui.shows(t("setup.goalRequired")))
        // The refusal leaves setupDone false.
        assertEquals("false", json("settings.get").jsonObject["setupDone"]!!.jsonPrimitive.content)
    }
}
