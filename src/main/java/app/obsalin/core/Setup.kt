/*
 * Runs one-time onboarding and then builds a first plan in the background. complete validates the
 * input, then stores the profile, an optional weight, a generation job and the setup flag
 * together. The stored job's status drives the rest: Running starts a coroutine, WaitingModel
 * waits until a default provider resolves, Failed needs retry, and Succeeded records the plan and
 * conversation ids. At most one coroutine is tracked at a time, and execute rereads the stored
 * job, so callers only change the status and then call run.
 */
package app.obsalin.core

import ai.koog.prompt.message.Message
import ai.koog.prompt.message.RequestMetaInfo
import java.util.concurrent.CancellationException
import kotlin.time.Instant
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class Setup(private val core: FitnessCore) {
    private var job: Job? = null

    /**
     * True only while the launched coroutine is active; a null or finished job counts as idle.
     */
    val busy: Boolean get() = job?.isActive == true

    suspend fun complete(input: SetupInput) {
        // All checks happen before any write, so rejected input leaves the store untouched.
        if (core.settings().setupDone) throw CoreException("setup_done")
        if (!Rules.validGoal(input.goal)) throw CoreException("bad_goal")
        core.validateProfile(input.profile)
        input.weightKg?.let { core.validateWeight(it, core.now()) }
        val now = core.now()
        // A non-null default provider picks Running over WaitingModel for the new job.
        val canStart = core.models.resolve(null) != null
        val job = GenerationJob(
            id = core.env.newId(),
            status = if (canStart) JobStatus.Running else JobStatus.WaitingModel,
            attempts = 0,
            goal = input.goal.trim(),
            planId = null,
            conversationId = null,
            error = null,
            createdAt = now,
            updatedAt = now,
        )
        // One write block stores the profile, weight, job and setup flag together, so setup_done
        // is never stored without its job.
        core.store.write {
            core.store.putProfile(input.profile.copy(version = 0L))
            input.weightKg?.let { core.store.putWeight(WeightRecord(core.env.newId(), it, now, now, 0L)) }
            core.store.putJob(job)
            core.store.putSetting("setup_done", "true")
        }
        core.changed("settings", "profile", "weights", "job")
        if (canStart) run()
    }

    suspend fun current(): GenerationJob? = core.store.currentJob()

    suspend fun resume() {
        val job = core.store.currentJob() ?: return
        // Succeeded and Failed jobs are left alone; a Failed job only restarts through retry.
        when (job.status) {
            JobStatus.Running -> run()
            JobStatus.WaitingModel -> onModelReady()
            else -> {}
        }
    }

    suspend fun onModelReady() {
        val job = core.store.currentJob() ?: return
        // Returns without action unless the job is still WaitingModel and a provider now resolves,
        // so repeated calls do nothing once the job has moved on.
        if (job.status != JobStatus.WaitingModel || core.models.resolve(null) == null) return
        update(job.copy(status = JobStatus.Running))
        run()
    }

    suspend fun retry() {
        val job = core.store.currentJob() ?: throw CoreException("not_found")
        // Only a Failed job can be retried; its error is cleared and it goes back to Running or
        // WaitingModel.
        if (job.status != JobStatus.Failed) throw CoreException("not_failed")
        val canStart = core.models.resolve(null) != null
        update(job.copy(status = if (canStart) JobStatus.Running else JobStatus.WaitingModel, error = null))
        if (canStart) run()
    }

    private suspend fun update(job: GenerationJob) {
        // Stamps updatedAt on every save, then signals a job change.
        core.store.write { core.store.putJob(job.copy(updatedAt = core.now())) }
        core.changed("job")
    }

    fun run() {
        // A call made while a coroutine is active is ignored; that coroutine works from the stored
        // job.
        if (busy) return
        job = core.scope.launch { execute() }
    }

    suspend fun join() {
        job?.join()
    }

    private suspend fun execute() {
        // Reads the stored job instead of taking one as an argument, so a status change made
        // before launch is respected.
        val start = core.store.currentJob() ?: return
        if (start.status != JobStatus.Running) return
        // The attempt is counted and saved before the model call, e.g. attempts goes from 0 to 1
        // even if this run then fails.
        val job = start.copy(attempts = start.attempts + 1)
        update(job)

        val provider = core.models.resolve(null)
        if (provider == null) {
            // The provider disappeared after scheduling, so the job waits again and keeps its
            // incremented attempt count.
            update(job.copy(status = JobStatus.WaitingModel))
            return
        }
        val lang = core.language()

        try {
            val model = core.llm.model(provider)
            val messageId = core.env.newId()
            val system =
                Prompts.SYSTEM +
                    "\n\n# Current data\n" +
                    Prompts.context(core)
            val meta = RequestMetaInfo(timestamp = Instant.fromEpochMilliseconds(core.now()))
            val messages = listOf(
                Message.System(system, meta),
                Message.User(Prompts.firstPlanRequest(job.goal, lang), meta),
            )
            val depth = ThinkingDepth.Deep
            val outcome = core.chat.runLoop(
                provider, model, depth, messages, ToolContext(messageId, lang),
            ) { _, _ -> }
            // Success needs both a Done outcome and a DraftCard; the last card supplies planId.
            val draft = outcome.parts.filterIsInstance<Part.DraftCard>().lastOrNull()
            if (outcome.status == MessageStatus.Done && draft != null) {
                val title = Prompts.firstPlanTitle(lang)
                val conversation = core.chat.create(title, provider.id)
                val message = ChatMessage(
                    id = messageId,
                    conversationId = conversation.id,
                    role = MessageRole.Assistant,
                    status = MessageStatus.Done,
                    modelId = provider.modelId,
                    thinkingDepth = depth,
                    createdAt = core.now(),
                    parts = outcome.parts,
                )
                core.store.write { core.store.putMessage(message) }
                update(
                    job.copy(
                        status = JobStatus.Succeeded,
                        planId = draft.planId,
                        conversationId = conversation.id,
                        error = null,
                    ),
                )
            } else {
                // The error is the detail of the last Notice, or "no_draft"; the early return
                // skips the change event and the notification.
                update(
                    job.copy(
                        status = JobStatus.Failed,
                        error = outcome.parts.filterIsInstance<Part.Notice>().lastOrNull()?.detail
                            ?: "no_draft",
                    ),
                )
                return
            }
            core.changed("conversations", "messages", "plans")
            if (!core.notifier.isForeground) {
                val title = if (lang == "zh") "首份计划已生成" else "Your first plan is ready"
                val body = if (lang == "zh") "打开 App 查看并启用草稿" else "Open the app to review and activate the draft"
                core.notifier.notify(title, body)
                core.emit(CoreEvent.Notify(title, body))
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            // Any other error marks the job Failed, and retry can restart it.
            update(job.copy(status = JobStatus.Failed, error = Models.describe(error)))
        }
    }
}
