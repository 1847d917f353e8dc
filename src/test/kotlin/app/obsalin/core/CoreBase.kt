package app.obsalin.core

import ai.koog.prompt.executor.clients.LLMClient
import ai.koog.prompt.llm.LLModel
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.obsalin.android.AndroidEnv
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A core as Hub builds it (real SQLite store through androidStore, the app's Env), opened, seeded
 * with a small exercise pack and started; ops run through Api.call on the core's own dispatcher.
 */
@RunWith(RobolectricTestRunner::class)
abstract class CoreBase {
    private val dispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    val context: Context get() = ApplicationProvider.getApplicationContext()
    val media = MemoryMediaStore()
    lateinit var core: FitnessCore

    open fun notifier(): Notifier = NoNotifier()
    open fun llm(): LlmFactory = NoLlm

    @Before
    fun setUp() {
        core = FitnessCore(androidStore(context, "core-test.db"), AndroidEnv(), MemorySecretStore(), media,
            notifier(), llm(), scope)
        run { open(); exercises.seed(PACK, TEXTS); start() }
    }

    @After
    fun tearDown() {
        scope.cancel()
        dispatcher.close()
        core.store.driver.close()
    }

    fun <T> run(block: suspend FitnessCore.() -> T): T = runBlocking(dispatcher) { core.block() }
    fun call(op: String, args: String = "{}"): String = run { Api.call(this, op, args) }
    fun obj(json: String): JsonObject = Json.parseToJsonElement(json).jsonObject
    fun arr(json: String): JsonArray = Json.parseToJsonElement(json).jsonArray
    fun field(json: String, name: String): String = obj(json).getValue(name).jsonPrimitive.content

    /** Asserts that [block] fails with the core error [code]. */
    fun fails(code: String, block: () -> Unit) =
        assertEquals(code, assertThrows(CoreException::class.java) { block() }.code)

    /** Runs a tool the way the chat engine does, for message m1. */
    fun tool(name: String, args: String): ToolOutcome = run { tools.execute(ToolContext("m1", "en"), name, args) }

    companion object {
        /** Unless a test class hands in its own, no test reaches a model. */
        val NoLlm = object : LlmFactory {
            override fun client(provider: Provider, apiKey: String?): LLMClient = throw CoreException("no_llm")
            override fun model(provider: Provider): LLModel = throw CoreException("no_llm")
        }
        val PACK = ExercisePack("t1", listOf(
            PackEntry("1", "chest", "barbell", "pectorals", RecordMode.WeightReps),
            PackEntry("2", "waist", "body weight", "abs", RecordMode.Duration),
            PackEntry("3", "upper legs", "body weight", "quads", RecordMode.Reps),
        ))
        val TEXTS = listOf(ExerciseTranslation("en", mapOf(
            "1" to ExerciseText("Bench Press", listOf("Flat Bench"), listOf("Lie down", "Press up")),
            "2" to ExerciseText("Plank"),
            "3" to ExerciseText("Air Squat"),
        )))
        const val PROFILE = """{"sex":"male","birthYear":1990,"heightCm":180,"experience":"novice"}"""

        /** A two-day draft: Push (bench 2x8 at 60 kg), Core (plank 1x30 s). */
        val DRAFT = """{"name":"Starter","weekly_target":3,"assumptions":"gym","days":[
            {"name":"Push","exercises":[{"exercise_id":"b1","sets":[{"reps":8,"weight_kg":60,"rest_s":90},{"reps":8,"weight_kg":60}]}]},
            {"name":"Core","exercises":[{"exercise_id":"b2","sets":[{"duration_s":30}]}]}]}"""
    }
}
