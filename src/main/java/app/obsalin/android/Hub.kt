package app.obsalin.android

import android.content.Context
import app.obsalin.core.CoreEvent
import app.obsalin.core.ExercisePack
import app.obsalin.core.ExerciseTranslation
import app.obsalin.core.FitnessCore
import app.obsalin.core.MediaStore
import app.obsalin.core.coreJson
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Lifecycle owner of the single [FitnessCore] for this process. Opens the core,
 * seeds the exercise pack from the assets, and starts the engine.
 *
 * Work on the core goes through [call], which runs it on the core's own
 * non-main dispatcher, so the caller suspends instead of blocking.
 */
class Hub(
    private val context: Context,
    deps: Deps,
) {
    val media: MediaStore = deps.media

    /** The single daemon thread every [core] call runs on — never the main thread. */
    val dispatcher: ExecutorCoroutineDispatcher = Executors
        .newSingleThreadExecutor { r -> Thread(r, "fitness-core").apply { isDaemon = true } }
        .asCoroutineDispatcher()

    // SupervisorJob, not a plain Job: a failing child coroutine must not cancel
    // the whole scope, so later work on it keeps running.
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + dispatcher)

    val core = FitnessCore(
        store = deps.store,
        env = deps.env,
        secrets = deps.secrets,
        media = deps.media,
        notifier = deps.notifier,
        llm = deps.llm,
        scope = scope,
        systemLanguage = deps.systemLanguage,
    )

    /**
     * With no replay, events emitted while nobody collects are lost. Once a collector falls 256
     * events behind, tryEmit fails and that event is dropped.
     */
    private val _events = MutableSharedFlow<CoreEvent>(extraBufferCapacity = 256)

    /** Structured domain events from the core. The source type stays private. */
    val events: SharedFlow<CoreEvent> = _events

    private val _ready = MutableStateFlow(false)
    val ready: StateFlow<Boolean> = _ready

    /** A startup error message once the core could not come up, else null. */
    private val _failure = MutableStateFlow<String?>(null)
    val failure: StateFlow<String?> = _failure

    /** Calls in flight; the core is idle when none are running. */
    private val pending = AtomicInteger(0)
    /**
     * Only counts work entered through call; the startup job launched by start is not included.
     */
    val idle: Boolean get() = pending.get() == 0

    init {
        // tryEmit is used because the callback cannot suspend. Its false result is ignored, so an
        // overflowing event is silently lost.
        core.listen { _events.tryEmit(it) }
    }

    fun start() {
        scope.launch {
            val result = runCatching {
                core.open()
                val json = context.assets.open("exercises/pack.json").bufferedReader().use { it.readText() }
                val pack = coreJson.decodeFromString<ExercisePack>(json)
                // A null listing means no translations. Sorting fixes the order in which files are
                // seeded.
                val translations = (context.assets.list("exercises/i18n") ?: emptyArray())
                    .sorted()
                    .map { coreJson.decodeFromString<ExerciseTranslation>(context.assets.open("exercises/i18n/$it").bufferedReader().use { r -> r.readText() }) }
                core.exercises.seed(pack, translations)
                core.start()
            }
            if (result.isSuccess) _ready.value = true
            // A failure at any step skips the later ones and leaves ready false. The class name
            // stands in when the exception has no message.
            result.exceptionOrNull()?.let { _failure.value = it.message ?: it::class.simpleName }
        }
    }

    /**
     * Runs [block] on the core's dispatcher and suspends until it returns, so
     * callers hop off the main thread instead of blocking it.
     */
    suspend fun <T> call(block: suspend FitnessCore.() -> T): T {
        // Incremented before the dispatcher switch, so idle already reads false while the block
        // waits for the single thread.
        pending.incrementAndGet()
        try {
            return withContext(dispatcher) { core.block() }
        } finally {
            // Runs on exceptions and cancellation too, so the counter cannot stay raised.
            pending.decrementAndGet()
        }
    }
}
