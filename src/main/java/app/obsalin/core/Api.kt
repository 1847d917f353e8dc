/*
 * Exposes the core's features as named operations that take JSON text and answer with JSON text.
 * Each entry in Api.ops pairs a name with an argument serializer, a result serializer and a
 * suspend handler on FitnessCore. byName indexes the list once, call finds an entry by name, and
 * run decodes the argument with coreJson, awaits the handler and encodes what it returns.
 * Operations without input or output use the shared Unit serializer none, which run also checks to
 * pick a default for blank arguments. Errors from lookup, decoding and handlers all leave call as
 * exceptions.
 */
package app.obsalin.core

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer

/** Serializer for operations that take or return nothing. */
internal val none = Unit.serializer()

/**
 * A generic factory whose type parameters A and R are inferred from the two serializers. The
 * compiler then checks that run takes exactly the decoded argument type and returns the type the
 * result serializer encodes; the list below holds the entries with both types erased to stars.
 */
internal fun <A, R> op(
    name: String,
    args: KSerializer<A>,
    result: KSerializer<R>,
    run: suspend (FitnessCore, A) -> R,
) = Op(name, args, result, run)

/**
 * Catalog of the app's named operations, each with its input and output serializers
 * and its handler, looked up by name.
 */
object Api {
    // Built once, when Api is first used, and the order here does not affect lookup. Most handlers
    // only unpack fields of the decoded input and forward them to FitnessCore or one of its
    // members. The exceptions are app.home, which gathers settings, profile, the current setup
    // job, the training in progress and usable models into one Home value, and exercises.lists,
    // which combines three Rules constants with the exercise languages. Names must be unique,
    // since byName keeps only one entry per name.
    val ops: List<Op<*, *>> = listOf(
        op("app.home", none, Home.serializer()) { c, _ ->
            Home(c.settings(), c.profile(), c.setup.current(), c.trainings.inProgress(), c.models.usable())
        },

        op("feedback.submit", FeedbackInput.serializer(), none) { c, a -> c.feedback.submit(a) },
        op("feedback.upload", FeedbackUpload.serializer(), FeedbackAttachment.serializer()) { c, a ->
            c.feedback.upload(a)
        },

        op("settings.get", none, Settings.serializer()) { c, _ -> c.settings() },
        op("settings.set", SettingInput.serializer(), none) { c, a -> c.setSetting(a.key, a.value) },
        op("settings.setReminder", ReminderInput.serializer(), none) { c, a ->
            c.setReminder(a.reminder)
        },

        op("profile.get", none, Profile.serializer().nullable) { c, _ -> c.profile() },
        op("profile.save", Profile.serializer(), Profile.serializer()) { c, a -> c.saveProfile(a) },

        op("setup.complete", SetupInput.serializer(), none) { c, a -> c.setup.complete(a) },
        op("setup.job", none, GenerationJob.serializer().nullable) { c, _ -> c.setup.current() },
        op("setup.retry", none, none) { c, _ -> c.setup.retry() },

        op("weights.list", none, ListSerializer(WeightRecord.serializer())) { c, _ -> c.store.allWeights() },
        // One save serves add and edit: a given id is updated (a missing date falls back
        // to now), otherwise a new record is added.
        op("weights.save", WeightInput.serializer(), WeightRecord.serializer()) { c, a ->
            if (a.id == null) c.addWeight(a.weightKg, a.measuredAt)
            else c.updateWeight(a.id, a.weightKg, a.measuredAt ?: c.now())
        },
        op("weights.delete", IdInput.serializer(), none) { c, a -> c.deleteWeight(a.id) },

        op("plans.active", none, Plan.serializer().nullable) { c, _ -> c.plans.active() },
        op("plans.draft", none, Plan.serializer().nullable) { c, _ -> c.plans.draft() },
        op("plans.ended", none, ListSerializer(Plan.serializer())) { c, _ -> c.plans.ended() },
        op("plans.get", IdInput.serializer(), Plan.serializer().nullable) { c, a -> c.plans.get(a.id) },
        op("plans.update", PlanUpdateInput.serializer(), Plan.serializer()) { c, a -> c.plans.update(a.id, a.plan) },
        op("plans.activate", IdInput.serializer(), Plan.serializer()) { c, a -> c.plans.activate(a.id) },
        op("plans.delete", IdInput.serializer(), none) { c, a -> c.plans.delete(a.id) },
        op("plans.nextDay", none, NextDay.serializer().nullable) { c, _ -> c.plans.nextDay() },

        op("trainings.inProgress", none, Training.serializer().nullable) { c, _ -> c.trainings.inProgress() },
        op("trainings.list", none, ListSerializer(Training.serializer())) { c, _ -> c.trainings.all() },
        op("trainings.get", IdInput.serializer(), Training.serializer().nullable) { c, a -> c.trainings.get(a.id) },
        op("trainings.start", OptionalIdInput.serializer(), Training.serializer()) { c, a -> c.trainings.start(a.id) },
        op("trainings.skipNext", none, Training.serializer()) { c, _ -> c.trainings.skipNext() },
        op("trainings.logSet", LogSetInput.serializer(), Training.serializer()) { c, a ->
            c.trainings.logSet(a.trainingId, a.setId, a.log)
        },
        op("trainings.edit", EditTrainingInput.serializer(), Training.serializer()) { c, a ->
            c.trainings.edit(a.trainingId, a.exercises, a.feeling)
        },
        op("trainings.finish", FinishInput.serializer(), Training.serializer()) { c, a ->
            c.trainings.finish(a.trainingId, a.feeling)
        },
        op("trainings.discard", IdInput.serializer(), none) { c, a -> c.trainings.discard(a.id) },
        op("trainings.backfill", BackfillInput.serializer(), Training.serializer()) { c, a ->
            c.trainings.backfill(a)
        },
        op("trainings.template", TemplateInput.serializer(), ListSerializer(TrainingExercise.serializer())) { c, a ->
            c.trainings.backfillTemplate(a.planId, a.trainingDayId)
        },
        op("trainings.exerciseFor", ExerciseForInput.serializer(), TrainingExercise.serializer()) { c, a ->
            c.trainings.exerciseFor(a.exerciseId, a.sets)
        },

        op("exercises.lists", none, ExerciseLists.serializer()) { c, _ ->
            ExerciseLists(Rules.BODY_PARTS, Rules.EQUIPMENT, Rules.TARGETS, c.exercises.languages)
        },
        op("exercises.search", ExerciseFilter.serializer(), ListSerializer(Exercise.serializer())) { c, a ->
            c.exercises.search(a)
        },
        op("exercises.get", IdInput.serializer(), Exercise.serializer().nullable) { c, a ->
            c.exercises.detail(a.id)
        },
        op("exercises.save", ExerciseSaveInput.serializer(), Exercise.serializer()) { c, a ->
            c.exercises.saveCustom(a.id, a.draft).also { c.changed("exercises") }
        },
        op("exercises.delete", IdInput.serializer(), none) { c, a ->
            c.exercises.delete(a.id)
            // Both exercise mutations call changed only after the store call returns, so a
            // throwing save or delete sends no signal; in save, also passes the saved exercise on
            // as the result after signalling. No other operation here calls changed, and
            // memories.save passes the fixed string "user" as its last argument.
            c.changed("exercises")
        },
        op("exercises.usage", IdInput.serializer(), UsageResult.serializer()) { c, a ->
            UsageResult(c.store.plansUsingExercise(a.id))
        },
        op("exercises.checkDuplicate", DuplicateInput.serializer(), DuplicateCheck.serializer()) { c, a ->
            c.exercises.checkDuplicate(a.names, a.bodyPart, a.equipment, a.excludeId)
        },

        op("stats.compute", RangeInput.serializer(), StatsResult.serializer()) { c, a -> c.stats.compute(a.range) },
        op("stats.strength", StrengthInput.serializer(), ListSerializer(StrengthPoint.serializer())) { c, a ->
            c.stats.strength(a.exerciseId, a.range)
        },
        op("stats.weightTrend", RangeInput.serializer(), WeightTrend.serializer()) { c, a ->
            c.stats.weightTrend(a.range)
        },

        op("memories.list", none, ListSerializer(Memory.serializer())) { c, _ -> c.memories() },
        op("memories.save", MemoryInput.serializer(), Memory.serializer()) { c, a ->
            c.saveMemory(a.id, a.category, a.text, "user")
        },
        op("memories.delete", IdInput.serializer(), none) { c, a -> c.deleteMemory(a.id) },

        op("presets.list", none, ListSerializer(PresetPrompt.serializer())) { c, _ -> c.presets() },
        op("presets.save", PresetInput.serializer(), PresetPrompt.serializer()) { c, a ->
            c.savePreset(a.id, a.text)
        },
        op("presets.delete", IdInput.serializer(), none) { c, a -> c.deletePreset(a.id) },
        op("presets.reorder", IdsInput.serializer(), none) { c, a -> c.reorderPresets(a.ids) },
        op("presets.restore", none, none) { c, _ -> c.restorePresets() },

        op("models.catalog", none, ListSerializer(ProviderInfo.serializer())) { c, _ -> c.models.catalog() },
        op("models.providers", none, ListSerializer(Provider.serializer())) { c, _ -> c.models.providers() },
        op("models.usable", none, ListSerializer(UsableModel.serializer())) { c, _ -> c.models.usable() },
        op("models.test", ProviderDraft.serializer(), TestResult.serializer()) { c, a ->
            c.models.test(a)
        },
        op("models.save", ProviderDraft.serializer(), Provider.serializer()) { c, a -> c.models.save(a) },
        op("models.retest", IdInput.serializer(), TestResult.serializer()) { c, a -> c.models.retest(a.id) },
        op("models.delete", IdInput.serializer(), none) { c, a -> c.models.delete(a.id) },
        op("models.setDefault", IdInput.serializer(), none) { c, a -> c.models.setDefault(a.id) },

        op("chat.list", QueryInput.serializer(), ListSerializer(ConversationItem.serializer())) { c, a ->
            c.chat.list(a.query)
        },
        op("chat.view", IdInput.serializer(), ConversationView.serializer()) { c, a -> c.chat.view(a.id) },
        op("chat.send", SendInput.serializer(), SendResult.serializer()) { c, a ->
            c.chat.send(a)
        },
        op("chat.stop", IdInput.serializer(), none) { c, a -> c.chat.stop(a.id) },
        op("chat.retry", RetryInput.serializer(), SendResult.serializer()) { c, a ->
            c.chat.retry(a.conversationId, a.undoRecords)
        },
        op("chat.rename", RenameInput.serializer(), none) { c, a -> c.chat.rename(a.id, a.title) },
        op("chat.delete", IdInput.serializer(), none) { c, a -> c.chat.delete(a.id) },
        op("chat.setModel", ModelChoiceInput.serializer(), none) { c, a ->
            c.chat.setModel(a.conversationId, a.providerId)
        },
        op("chat.frameTimes", DurationInput.serializer(), ListSerializer(Long.serializer())) { c, a ->
            c.chat.frameTimes(a.durationMs)
        },
        op("chat.undo", IdInput.serializer(), UndoState.serializer()) { c, a -> c.changes.undo(a.id) },
        op("chat.interruptAll", none, none) { c, _ -> c.chat.interruptAll() },

        op("data.export", none, String.serializer()) { c, _ -> c.backup.export() },
        op("data.inspect", TextInput.serializer(), BackupInfo.serializer()) { c, a -> c.backup.inspect(a.text) },
        op("data.import", TextInput.serializer(), none) { c, a -> c.backup.import(a.text) },
        op("data.clear", none, none) { c, _ -> c.clearAll() },
    )
    // Computed once at initialization. associateBy keeps the last entry for a repeated key, so a
    // duplicated name would leave the earlier handler unreachable.
    private val byName: Map<String, Op<*, *>> = ops.associateBy { it.name }

    /** Look up and run an operation, crossing the bridge as text in both directions. */
    @Throws(CoreException::class)
    suspend fun call(core: FitnessCore, name: String, args: String): String {
        // The name is checked before the arguments are read, so an unknown name fails with
        // unknown_op and the name as its detail even when args is malformed. Names must match
        // exactly, case included.
        val op = byName[name] ?: throw CoreException("unknown_op", name)
        return run(core, op, args)
    }

    // Kept separate from call so that a star-projected entry is handled with concrete A and R. The
    // value decoded by op.args goes straight to op.run, and its return value goes to op.result,
    // with no cast.
    private suspend fun <A, R> run(
        core: FitnessCore,
        op: Op<A, R>,
        args: String,
    ): String {
        // Blank arguments become an empty object for argument-less operations, otherwise null.
        val raw = if (args.isBlank()) {
            // For example, settings.get called with "" decodes "{}" through none and yields Unit.
            // plans.get called with "  " decodes "null" with IdInput's serializer, which succeeds
            // only if that serializer accepts null. The test compares against the none value, so
            // it applies only to entries declared with none as their arguments.
            if (op.args == none) "{}" else "null"
        } else {
            // Non-blank text passes through unchanged, so any surrounding whitespace is left to
            // the JSON parser.
            args
        }
        // Malformed JSON, or a shape that does not match op.args, throws here before the handler
        // runs, so a bad argument never reaches FitnessCore. The exception leaves call as the JSON
        // library threw it.
        val input: A = coreJson.decodeFromString(op.args, raw)
        // Suspends for the whole of the handler's run; if the handler throws, the exception
        // propagates and nothing is encoded.
        val result = op.run(core, input)
        // Operations whose result is none encode Unit as "{}", and a nullable result that is null
        // encodes as "null".
        return coreJson.encodeToString(op.result, result)
    }

    // A serializable error shape holding a code and its detail text, the same two pieces the
    // unknown-op case passes to CoreException.
    @Serializable
    data class Failure(
        val error: String,
        val detail: String,
    )

}
