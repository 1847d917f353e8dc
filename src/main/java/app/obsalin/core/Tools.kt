/*
 * Builds the tools a model may call against FitnessCore and runs them by name. Each ToolDef
 * decodes its JSON arguments into an args class with coreJson, then calls into the core's store,
 * plans, trainings, exercises or stats, and returns a ToolOutcome whose output is a JSON string.
 * Writing tools also record a change keyed by the context's message id, with a serialized
 * before-snapshot for updates and deletes, and attach a card part that summarizes it. available()
 * decides on each call which definitions are offered. execute() looks the name up in that same
 * list, parses the argument string, and turns core, serialization and argument errors into error
 * outcomes. The top-level helpers shorten the Koog parameter types used in the schemas.
 */
package app.obsalin.core

import ai.koog.agents.core.tools.ToolDescriptor
import ai.koog.agents.core.tools.ToolParameterDescriptor
import ai.koog.agents.core.tools.ToolParameterType
import java.util.concurrent.CancellationException
import kotlin.time.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.toInstant
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// ---------- Koog ToolParameterType helpers ----------

internal val str = ToolParameterType.String
internal val int = ToolParameterType.Integer
internal val num = ToolParameterType.Float
internal val bool = ToolParameterType.Boolean

/**
 * Short aliases over Koog's parameter types and descriptors keep the nested schemas below
 * readable; obj's required list refers to properties by the name strings passed to p.
 */
internal fun p(name: String, description: String, type: ToolParameterType): ToolParameterDescriptor =
  ToolParameterDescriptor(name, description, type)

internal fun enumOf(vararg values: String): ToolParameterType.Enum = ToolParameterType.Enum(arrayOf(*values))

internal fun obj(vararg props: ToolParameterDescriptor, required: List<String> = emptyList()): ToolParameterType.Object =
  ToolParameterType.Object(props.toList(), required)

internal fun list(item: ToolParameterType): ToolParameterType.List = ToolParameterType.List(item)

/**
 * The tools offered to the model. Writing tools record their changes and
 * return a card for the chat.
 */
class Tools(internal val core: FitnessCore) {

    /** Decodes a tool's arguments with the core JSON configuration. */
    private fun <T> decode(serializer: KSerializer<T>, args: JsonObject): T =
        coreJson.decodeFromJsonElement(serializer, args)

    // Serializes an entity snapshot to a string; the update and delete tools use it to store the
    // state before the change in the change record.
    private fun <T> encode(serializer: KSerializer<T>, value: T): String =
        coreJson.encodeToString(serializer, value)

    // ---- Result builders ----------------------------------------------------

    private fun json(builder: JsonObjectBuilder.() -> Unit): String =
        buildJsonObject(builder).toString()

    // Flattens an exercise for the model. The name appears both in the context language and in
    // English, aliases in the context language are joined with commas, and the record mode and
    // source appear as their wire strings.
    private fun exerciseView(e: Exercise, lang: String): JsonElement = buildJsonObject {
        put("id", e.id); put("name", e.name(lang)); put("name_en", e.name("en"))
        put("aliases", e.aliases(lang).joinToString(", "))
        put("body_part", e.bodyPart); put("equipment", e.equipment); put("target", e.target)
        put("record_mode", e.recordMode.wire); put("source", e.source.wire)
    }

    // Unlike exerciseView, a training is passed in full through its own serializer, so every
    // Training field reaches the model.
    private fun trainingView(t: Training): JsonElement =
        coreJson.encodeToJsonElement(Training.serializer(), t)

    // Suspends because each plan exercise is looked up in the library to show its localized name;
    // days and exercises keep their stored order, and sets are serialized as stored.
    private suspend fun planView(plan: Plan, lang: String): JsonElement = buildJsonObject {
        put("id", plan.id); put("name", plan.name); put("status", plan.status.wire)
        put("weekly_target", plan.weeklyTarget); put("assumptions", plan.assumptions)
        put("days", JsonArray(plan.days.map { day -> buildJsonObject {
            put("id", day.id); put("name", day.name)
            put("exercises", JsonArray(day.exercises.map { e ->
                val ex = core.exercises.get(e.exerciseId)
                buildJsonObject {
                    // An exercise id the library does not resolve is shown with the id itself as
                    // its name, instead of failing the whole read.
                    put("exercise_id", e.exerciseId); put("name", ex?.name(lang) ?: e.exerciseId)
                    put("note", e.note)
                    put("sets", coreJson.encodeToJsonElement(ListSerializer(PlanSet.serializer()), e.sets))
                }
            }))
        } }))
    }

    // Start of the given YYYY-MM-DD day in the environment's time zone, as epoch milliseconds; a
    // malformed date throws from LocalDate.parse.
    private fun dateToMillis(date: String): Long =
        LocalDate.parse(date).atStartOfDayIn(core.env.timeZone()).toEpochMilliseconds()

    // Tries formats from most to least specific: an instant with offset, then a local date-time
    // read in the environment zone, then a bare date taken as local noon (start of day plus 12
    // hours). Text matching none throws bad_time, while null or blank yields null.
    private fun parseTime(text: String?): Long? {
        if (text.isNullOrBlank()) return null
        return runCatching { Instant.parse(text).toEpochMilliseconds() }.getOrNull()
            ?: runCatching { LocalDateTime.parse(text).toInstant(core.env.timeZone()).toEpochMilliseconds() }.getOrNull()
            ?: runCatching { dateToMillis(text) + 12 * 3_600_000L }.getOrNull()
            ?: throw CoreException("bad_time", text)
    }

    // Turns a recorded change into the chat card that points at the changed row by change id and
    // table.
    private fun card(change: RecordChange, summary: String): Part =
        Part.RecordCard(change.id, change.table, summary)

    // Rounds to one decimal and drops a trailing .0: 72.46 becomes 724.6, which rounds to 725 and
    // prints "72.5", while 80.0 prints "80".
    private fun fmt(v: Double): String {
        val r = kotlin.math.round(v * 10) / 10
        return if (r == r.toLong().toDouble()) r.toLong().toString() else r.toString()
    }

    // ---- Definitions ---------------------------------------------------------

    private val readTrainings = ToolDef(
        ToolDescriptor("read_trainings",
            "Read training records whose training date is within a date range (inclusive, YYYY-MM-DD).",
            listOf(p("from", "Start date YYYY-MM-DD", str), p("to", "End date YYYY-MM-DD", str))),
        false
    ) { _, args ->
        val a = decode(DateRangeArgs.serializer(), args)
        // At most 60 trainings are returned, taken from the front of the order trainingsBetween
        // yields, which keeps the tool output bounded.
        val out = JsonArray(core.store.trainingsBetween(a.from, a.to).take(60).map { trainingView(it) })
        ToolOutcome(out.toString())
    }

    private val readWeights = ToolDef(
        ToolDescriptor("read_weights",
            "Read body weight records measured within a date range (inclusive, YYYY-MM-DD). Weights are in kg.",
            listOf(p("from", "Start date YYYY-MM-DD", str), p("to", "End date YYYY-MM-DD", str))),
        false
    ) { _, args ->
        val a = decode(DateRangeArgs.serializer(), args)
        // The upper bound is the last millisecond of the end day: the start of the to day plus
        // 86,400,000 ms minus 1. A range whose from and to are the same day therefore covers that
        // whole day.
        ToolOutcome(JsonArray(core.store.weights(dateToMillis(a.from), dateToMillis(a.to) + 86_400_000L - 1).map { w ->
            buildJsonObject { put("id", w.id); put("weight_kg", w.weightKg)
                put("measured_at", Instant.fromEpochMilliseconds(w.measuredAt).toString()) }
        }).toString())
    }

    private val readPlan = ToolDef(
        ToolDescriptor("read_plan",
            "Read the active plan, the draft, or ended plans, with training days, exercises and set targets.",
            listOf(p("which", "Which plan to read", enumOf("active", "draft", "ended"))),
            listOf(p("id", "Read a specific plan by id instead", str))),
        false
    ) { ctx, args ->
        val a = decode(ReadPlanArgs.serializer(), args)
        // An explicit id wins over which, and an unknown id gives an empty array. Any which other
        // than draft or ended reads the active plan. Only ended can return several plans.
        val plans = when {
            a.id != null -> listOfNotNull(core.plans.get(a.id))
            a.which == "draft" -> listOfNotNull(core.plans.draft())
            a.which == "ended" -> core.plans.ended()
            else -> listOfNotNull(core.plans.active())
        }
        ToolOutcome(JsonArray(plans.map { planView(it, ctx.lang) }).toString())
    }

    private val readStats = ToolDef(
        ToolDescriptor("read_stats",
            "Read training statistics: weekly session counts, completion rate, sets per body part, and optionally strength progress of one exercise.",
            listOf(p("range", "Time range", enumOf("4w", "12w", "all"))),
            listOf(p("exercise_id", "Exercise id for strength progress", str))),
        false
    ) { _, args ->
        val a = decode(ReadStatsArgs.serializer(), args)
        // Anything other than 12w or all, including 4w itself, falls back to four weeks.
        val range = when (a.range) { "12w" -> StatRange.Weeks12; "all" -> StatRange.All; else -> StatRange.Weeks4 }
        val result = buildJsonObject {
            put("stats", coreJson.encodeToJsonElement(StatsResult.serializer(), core.stats.compute(range)))
            // Strength progress is computed only when an exercise id is given; otherwise the
            // result holds just the stats object.
            a.exercise_id?.let {
                put("strength", coreJson.encodeToJsonElement(
                    ListSerializer(StrengthPoint.serializer()), core.stats.strength(it, range)))
            }
        }
        ToolOutcome(result.toString())
    }

    private val searchExercises = ToolDef(
        ToolDescriptor("search_exercises",
            "Search the exercise library by name or alias in any language, body part and equipment. Returns up to 20 exercises.",
            requiredParameters = emptyList(),
            optionalParameters = listOf(
                p("query", "Name or alias to search for", str),
                p("body_part", "Body part filter", ToolParameterType.Enum(Rules.BODY_PARTS.toTypedArray())),
                p("equipment", "Equipment filter", ToolParameterType.Enum(Rules.EQUIPMENT.toTypedArray())),
                p("limit", "Maximum results, default 20", int),
            )),
        false
    ) { ctx, args ->
        val a = decode(SearchArgs.serializer(), args)
        val raw = core.exercises.search(
            ExerciseFilter(a.query.orEmpty(), a.body_part, a.equipment))
        // The limit is clamped to 1..20 after searching: null gives 20, 0 gives 1 and 50 gives 20.
        val found = raw.take((a.limit ?: 20).coerceIn(1, 20))
        ToolOutcome(JsonArray(found.map { exerciseView(it, ctx.lang) }).toString())
    }

    // Built by a function rather than stored, so the description and the per-language name, step
    // and alias schemas use the language list current at each available() call.
    private fun createExercise(): ToolDef = ToolDef(
        ToolDescriptor("create_exercise",
            "Create an exercise that is missing from the library. Search first. Names and steps are required in every supported language: ${core.exercises.languages.joinToString(", ")}.",
            requiredParameters = listOf(
                p("names", "Name per language", perLanguage(str, "Name")),
                p("steps", "Step-by-step instructions per language", perLanguage(list(str), "Steps")),
                p("body_part", "Body part", ToolParameterType.Enum(Rules.BODY_PARTS.toTypedArray())),
                p("equipment", "Equipment", ToolParameterType.Enum(Rules.EQUIPMENT.toTypedArray())),
                p("target", "Target muscle", ToolParameterType.Enum(Rules.TARGETS.toTypedArray())),
                p("record_mode", "What to record in training", enumOf("weight_reps", "reps", "duration")),
            ),
            optionalParameters = listOf(
                p("aliases", "Other names per language", ToolParameterType.Object(
                    core.exercises.languages.map { p(it, "Aliases in $it", list(str)) })),
                p("confirm_new", "Set true to create even though similar exercises exist", bool),
            )),
        true
    ) { ctx, args ->
        val a = decode(CreateExerciseArgs.serializer(), args)
        // Every supported language needs a non-blank name and a non-empty step list. All missing
        // languages are reported together as an error outcome, before validation or any write.
        val missingLang = core.exercises.languages.filter { a.names[it].isNullOrBlank() || a.steps[it].isNullOrEmpty() }
        if (missingLang.isNotEmpty()) ToolOutcome(json {
            put("error", "names and steps are required for: ${missingLang.joinToString()}")
        }, isError = true) else {
            val draft = ExerciseDraft(a.names, a.aliases, a.steps, a.body_part, a.equipment, a.target, a.record_mode)
            // Validation and the duplicate check both run before anything is written to the store.
            core.exercises.validate(draft)
            // Every name and every alias in all languages is checked in one call, together with
            // the chosen body part and equipment.
            val dup = core.exercises.checkDuplicate(
                a.names.values + a.aliases.values.flatten(), a.body_part, a.equipment)
            // An exact match always returns the existing exercise, even with confirm_new. Similar
            // matches block creation only until the model repeats the call with confirm_new=true.
            when {
                dup.exact != null -> ToolOutcome(json {
                    put("created", false); put("existing", exerciseView(dup.exact, ctx.lang))
                    put("note", "An exercise with the same name already exists. Use it.") })
                dup.similar.isNotEmpty() && !a.confirm_new -> ToolOutcome(json {
                    put("created", false)
                    put("similar", JsonArray(dup.similar.map { exerciseView(it, ctx.lang) }))
                    put("note", "Similar exercises exist. Use one of them, or call again with confirm_new=true and explain the difference in your reply.") })
                else -> {
                    // Gets a fresh id from the environment and uses source Ai. The store write,
                    // library invalidation, change record and exercises notice then follow in that
                    // order, and the card shows the name in the context language.
                    val ex = core.exercises.build(core.env.newId(), ExerciseSource.Ai, draft, 0L)
                    core.store.write { core.store.putExercise(ex) }
                    core.exercises.invalidate()
                    val change = core.changes.record(ctx.messageId, "exercise", ex.id, "create", null, ex.version)
                    core.changed("exercises")
                    ToolOutcome(json {
                        put("created", true); put("exercise", exerciseView(ex, ctx.lang))
                    }, listOf(card(change, ex.name(ctx.lang))))
                }
            }
        }
    }

    private val saveDraft = ToolDef(
        ToolDescriptor("save_plan_draft",
            "Save a training plan as the draft. Replaces the existing draft. Cannot activate plans.",
            requiredParameters = listOf(
                p("name", "Plan name", str),
                p("weekly_target", "Suggested sessions per week", int),
                p("assumptions", "Assumptions you made, e.g. sessions per week, duration, place, equipment", str),
                p("days", "Training days in rotation order", list(obj(
                    p("name", "Training day name", str),
                    p("exercises", "Exercises in order", list(obj(
                        p("exercise_id", "Exercise id from the library", str),
                        p("note", "Optional note", str),
                        p("sets", "Sets with targets matching the record mode", list(obj(
                            p("reps", "Target reps", int),
                            p("weight_kg", "Target weight in kg", num),
                            p("duration_s", "Target duration in seconds", int),
                            p("rest_s", "Rest after the set in seconds", int),
                            required = listOf("rest_s")))),
                        required = listOf("exercise_id", "sets")))),
                    required = listOf("name", "exercises")))))),
        true
    ) { ctx, args ->
        val a = decode(DraftArgs.serializer(), args)
        // A blank assumptions string is refused as an error outcome before anything is saved, even
        // though the schema already marks the field required.
        if (a.assumptions.isBlank()) ToolOutcome(json { put("error", "assumptions are required") }, isError = true)
        else {
            // The model's nested days, exercises and sets become plan types with empty set ids;
            // days keep the order given, which the schema calls rotation order.
            val days = a.days.map { d ->
                TrainingDay(name = d.name, exercises = d.exercises.map { e ->
                    PlanExercise(exerciseId = e.exercise_id, note = e.note, sets = e.sets.map { s ->
                        PlanSet("", s.reps, s.weight_kg, s.duration_s, s.rest_s)
                    })
                })
            }
            // saveDraft reports whether an existing draft was replaced, and that flag goes into
            // both the JSON output and the draft card.
            val result = core.plans.saveDraft(PlanInput(a.name, a.weekly_target, a.assumptions, days))
            // Recorded as a create with no before-snapshot, keyed by the new plan's id and
            // version.
            core.changes.record(ctx.messageId, "plan", result.plan.id, "create", null, result.plan.version)
            ToolOutcome(json {
                put("saved", true); put("plan_id", result.plan.id)
                put("replaced_existing_draft", result.replaced)
            }, listOf(Part.DraftCard(result.plan.id, result.plan.name, result.replaced)))
        }
    }

    private val logSet = ToolDef(
        ToolDescriptor("log_set",
            "Record the result of one set in the training that is in progress.",
            requiredParameters = listOf(
                p("set_id", "Set id from the in-progress training", str),
                p("result", "Set result", enumOf("done", "skipped"))),
            optionalParameters = listOf(
                p("reps", "Actual reps", int),
                p("weight_kg", "Actual weight in kg", num),
                p("duration_s", "Actual duration in seconds", int))),
        true
    ) { ctx, args ->
        val a = decode(LogSetArgs.serializer(), args)
        // Sets can only be logged against the training currently in progress; with none, an error
        // outcome is returned before any write.
        val t = core.trainings.inProgress()
            ?: return@ToolDef ToolOutcome(json { put("error", "no training in progress") }, isError = true)
        // The whole training is serialized before logging, so the change record holds its earlier
        // state.
        val before = encode(Training.serializer(), t)
        // The result string is matched against each SetResult wire value; an unmatched value
        // throws bad_value, which execute turns into an error outcome.
        val updated = core.trainings.logSet(t.id, a.set_id,
            SetLog(SetResult.values().find { it.wire == a.result }
                ?: throw CoreException("bad_value", a.result), a.reps, a.weight_kg, a.duration_s))
        val change = core.changes.record(ctx.messageId, "training", t.id, "update", before, updated.version)
        // The exercise holding the set is found in the updated training, and idx is the set's
        // 1-based position for the card: a set at index 2 shows as #3.
        val ex = updated.exercises.first { e -> e.sets.any { it.id == a.set_id } }
        val idx = ex.sets.indexOfFirst { it.id == a.set_id } + 1
        val s = ex.sets[idx - 1]
        // Only the actual values that are present are joined, so 62.5 kg for 8 reps reads "62.5kg
        // ×8" and a timed set reads "45s"; a skipped set shows "skipped" instead.
        val detail = listOfNotNull(
            s.actualWeightKg?.let { "${fmt(it)}kg" },
            s.actualReps?.let { "\u00d7$it" },  // ×
            s.actualDurationS?.let { "${it}s" },
        ).joinToString(" ")
        ToolOutcome(json { put("saved", true) },
            listOf(card(change, "${ex.nameSnapshot} #$idx ${if (s.result == SetResult.Skipped) "skipped" else detail}")))
    }

    private val saveTraining = ToolDef(
        ToolDescriptor("save_training",
            "Backfill a past training (give date) or modify a finished training (give training_id).",
            requiredParameters = listOf(
                p("exercises", "All exercises of the training with every set", list(obj(
                    p("exercise_id", "Exercise id", str),
                    p("sets", "Sets", list(obj(
                        p("result", "Set result", enumOf("done", "skipped", "not_done")),
                        p("reps", "Actual reps", int),
                        p("weight_kg", "Actual weight kg", num),
                        p("duration_s", "Actual duration seconds", int),
                        p("target_reps", "Target reps", int),
                        p("target_weight_kg", "Target weight kg", num),
                        p("target_duration_s", "Target duration seconds", int),
                        required = listOf("result")))),
                    required = listOf("exercise_id", "sets"))))),
            optionalParameters = listOf(
                p("training_id", "Id of a finished training to modify", str),
                p("date", "Training date YYYY-MM-DD for a backfill", str),
                p("plan_id", "Plan id when the backfill follows a plan day", str),
                p("training_day_id", "Training day id when the backfill follows a plan day", str),
                p("feeling", "How the training felt", str))),
        true
    ) { ctx, args ->
        val a = decode(SaveTrainingArgs.serializer(), args)
        // Every exercise id is resolved before either branch runs, so one unknown id aborts the
        // whole call with unknown_exercise before anything is saved. Names are snapshotted in the
        // context language, and each set's result is matched by its wire string.
        val wantedExercises = a.exercises.map { e ->
            val ex = core.exercises.get(e.exercise_id) ?: throw CoreException("unknown_exercise", e.exercise_id)
            TrainingExercise("", ex.id, ex.name(ctx.lang), ex.recordMode,
                e.sets.map { s ->
                    TrainingSet("", s.target_reps, s.target_weight_kg, s.target_duration_s, 90,
                        SetResult.values().find { it.wire == s.result }
                            ?: throw CoreException("bad_value", s.result),
                        s.reps, s.weight_kg, s.duration_s)
                })
        }
        // Without training_id the call is a backfill and needs a date, otherwise date_required is
        // thrown; with training_id it edits an existing training.
        if (a.training_id == null) {
            val created = core.trainings.backfill(BackfillInput(
                date = a.date ?: throw CoreException("date_required"),
                planId = a.plan_id, trainingDayId = a.training_day_id,
                exercises = wantedExercises, feeling = a.feeling.orEmpty()))
            val change = core.changes.record(ctx.messageId, "training", created.id, "create", null, created.version)
            // The card reads the date and then the day name; trim drops the trailing space when
            // the day name is empty.
            ToolOutcome(json { put("saved", true); put("training_id", created.id) },
                listOf(card(change, "${created.date} ${created.dayName}".trim())))
        } else {
            // A missing training throws not_found, and an in-progress training is refused with
            // use_log_set, so live sets go through log_set.
            val before = core.trainings.get(a.training_id) ?: throw CoreException("not_found")
            if (before.status == TrainingStatus.InProgress) throw CoreException("use_log_set")
            val updated = core.trainings.edit(before.id, wantedExercises, a.feeling)
            // The training as it was before the edit is serialized as the before-snapshot for the
            // update record.
            val change = core.changes.record(ctx.messageId, "training", before.id, "update",
                encode(Training.serializer(), before), updated.version)
            ToolOutcome(json { put("saved", true) },
                listOf(card(change, "${updated.date} ${updated.dayName}".trim())))
        }
    }

    private val addWeight = ToolDef(
        ToolDescriptor("add_weight",
            "Add a new body weight record. Never overwrites older records.",
            listOf(p("weight_kg", "Body weight in kg", num)),
            listOf(p("measured_at", "When it was measured, ISO date-time; defaults to now", str))),
        true
    ) { ctx, args ->
        val a = decode(WeightArgs.serializer(), args)
        // parseTime turns measured_at into epoch milliseconds, or into null when it is absent or
        // blank. An unreadable string throws bad_time before addWeight runs.
        val w = core.addWeight(a.weight_kg, parseTime(a.measured_at))
        val change = core.changes.record(ctx.messageId, "weight_record", w.id, "create", null, w.version)
        ToolOutcome(json { put("saved", true); put("id", w.id) }, listOf(card(change, "${fmt(w.weightKg)} kg")))
    }

    private val updateProfile = ToolDef(
        ToolDescriptor("update_profile",
            "Update fields of the user's profile. Injuries, equipment and schedule belong in memory, not here.",
            requiredParameters = emptyList(),
            optionalParameters = listOf(
                p("nickname", "Nickname", str),
                p("sex", "Sex", enumOf("male", "female")),
                p("birth_year", "Birth year", int),
                p("height_cm", "Height in cm", num),
                p("experience", "Training experience", enumOf("novice", "experienced", "veteran")),
            )),
        true
    ) { ctx, args ->
        val a = decode(ProfileArgs.serializer(), args)
        // Updates need an existing profile; with none, no_profile is thrown.
        val before = core.profile() ?: throw CoreException("no_profile")
        // Each absent argument keeps the stored value, so a call with only height_cm changes only
        // the height.
        val updated = before.copy(nickname = a.nickname ?: before.nickname, sex = a.sex ?: before.sex,
            birthYear = a.birth_year ?: before.birthYear, heightCm = a.height_cm ?: before.heightCm,
            experience = a.experience ?: before.experience)
        val saved = core.saveProfile(updated)
        val change = core.changes.record(ctx.messageId, "profile", "1", "update",
            encode(Profile.serializer(), before), saved.version)
        // The card lists the names of the supplied fields, for example "sex, height_cm". A call
        // with no fields still saves and shows an empty summary.
        val changed = listOfNotNull(
            a.nickname?.let { "nickname" }, a.sex?.let { "sex" }, a.birth_year?.let { "birth_year" },
            a.height_cm?.let { "height_cm" }, a.experience?.let { "experience" },
        ).joinToString(", ")
        ToolOutcome(json { put("saved", true) }, listOf(card(change, changed)))
    }

    private val saveMemory = ToolDef(
        ToolDescriptor("save_memory",
            "Save a long-lasting fact about the user, or update an existing memory by id.",
            requiredParameters = listOf(
                p("category", "Category", enumOf("equipment", "injury", "schedule", "preference", "other")),
                p("text", "The fact, one short sentence", str)),
            optionalParameters = listOf(p("id", "Existing memory id to update", str))),
        true
    ) { ctx, args ->
        val a = decode(MemoryArgs.serializer(), args)
        // An id that matches no stored memory leaves before null, so the call saves a new memory
        // and is recorded as a create rather than failing.
        val before = a.id?.let { core.store.memory(it) }
        val m = core.saveMemory(before?.id, a.category, a.text, "ai")
        val change = if (before != null)
            core.changes.record(ctx.messageId, "memory", m.id, "update", encode(Memory.serializer(), before), m.version)
        else core.changes.record(ctx.messageId, "memory", m.id, "create", null, m.version)
        ToolOutcome(json { put("saved", true); put("id", m.id) }, listOf(card(change, m.text)))
    }

    private val deleteMemory = ToolDef(
        ToolDescriptor("delete_memory",
            "Delete a memory by id.",
            listOf(p("id", "Memory id", str))),
        true
    ) { ctx, args ->
        val a = decode(IdArgs.serializer(), args)
        // The memory is read first so a missing id becomes an error outcome; the copy read here
        // then serves as the before-snapshot and the card text after deletion.
        val before = core.store.memory(a.id)
            ?: return@ToolDef ToolOutcome(json { put("error", "not found") }, isError = true)
        core.deleteMemory(before.id)
        val change = core.changes.record(ctx.messageId, "memory", before.id, "delete",
            encode(Memory.serializer(), before), before.version)
        ToolOutcome(json { put("deleted", true) }, listOf(card(change, before.text)))
    }

    private val setReminder = ToolDef(
        ToolDescriptor("set_reminder",
            "Set the training reminder: weekdays (1=Monday ... 7=Sunday) and time HH:MM, or turn it off.",
            requiredParameters = emptyList(),
            optionalParameters = listOf(
                p("weekdays", "Weekdays 1-7", list(int)),
                p("time", "Time HH:MM, 24-hour", str),
                p("off", "Turn the reminder off", bool))),
        true
    ) { ctx, args ->
        val a = decode(ReminderArgs.serializer(), args)
        // off takes precedence over weekdays and time. Otherwise time is required, and weekdays
        // are deduplicated and sorted, so 5, 1, 1, 3 becomes 1, 3, 5.
        val rem = if (a.off) null
            else Reminder(a.weekdays.distinct().sorted(), a.time ?: throw CoreException("time_required"))
        // The stored setting is read before and after setReminder, and both readings go into one
        // SettingChange snapshot for the change record.
        val before = core.store.setting("reminder")
        core.setReminder(rem)
        val after = core.store.setting("reminder")
        val change = core.changes.record(ctx.messageId, "setting", "reminder", "update",
            encode(SettingChange.serializer(), SettingChange("reminder", before, after)), 0L)
        ToolOutcome(json { put("saved", true) },
            listOf(card(change, rem?.let { "${it.weekdays.joinToString(",")} ${it.time}" } ?: "off")))
    }

    /** Object parameter with one required property per supported language. */
    private fun perLanguage(item: ToolParameterType, description: String): ToolParameterType {
        // Each supported language becomes a property of the same item type and is listed as
        // required, so the schema demands all languages at once.
        val langs = core.exercises.languages
        return ToolParameterType.Object(
            langs.map { p(it, "$description in $it", item) },
            requiredProperties = langs)
    }

    /** Which tools the model sees: the memory tools follow the user's memory
     *  setting and the reminder tool needs notifier support. A tool missing
     *  from this list is unknown to execute(). */
    suspend fun available(): List<ToolDef> {
        // The memory setting is read once per call. Memory tools appear only when it is enabled,
        // the reminder tool only when the notifier supports reminders, and the other tools always.
        val memory = core.memoryEnabled()
        return listOfNotNull(
            readTrainings, readWeights, readPlan, readStats, searchExercises, createExercise(),
            saveDraft, logSet, saveTraining, addWeight, updateProfile,
            saveMemory.takeIf { memory }, deleteMemory.takeIf { memory },
            setReminder.takeIf { core.notifier.supportsReminders },
        )
    }

    /** Runs a tool by name. Core, serialization and argument errors become an
     *  error outcome the model can read; cancellation propagates. */
    suspend fun execute(ctx: ToolContext, name: String, args: String): ToolOutcome {
        // The name is matched against available() as computed now, so a tool switched off since
        // the list was offered is answered as unknown.
        val tool = available().find { it.descriptor.name == name }
            ?: return ToolOutcome(json { put("error", "unknown tool $name") }, isError = true)
        return try {
            // A blank argument string is read as an empty object, and a JSON value that is not an
            // object is replaced by an empty object, which leaves missing fields to the decoder.
            val argsElement = coreJson.parseToJsonElement(args.ifBlank { "{}" })
            tool.run(ctx, argsElement as? JsonObject ?: JsonObject(emptyMap()))
        } catch (e: CancellationException) {
            // Cancellation is rethrown, so a cancelled coroutine stops instead of producing an
            // error outcome.
            throw e
        } catch (e: CoreException) {
            // The code alone is shown when the message equals it; otherwise both are joined, so
            // code bad_time with message x gives "bad_time: x".
            ToolOutcome(json { put("error", e.code + (if (e.message != e.code) ": ${e.message}" else "")) }, isError = true)
        } catch (e: SerializationException) {
            // Decoding failures from kotlinx.serialization surface as invalid arguments with their
            // message. So does an IllegalArgumentException, such as a malformed date from
            // LocalDate.parse.
            ToolOutcome(json { put("error", "invalid arguments: ${e.message.orEmpty()}") }, isError = true)
        } catch (e: IllegalArgumentException) {
            ToolOutcome(json { put("error", "invalid arguments: ${e.message.orEmpty()}") }, isError = true)
        }
    }
}

/**
 * Stores a given exercise directly through the store's putExercise, outside the create_exercise
 * tool's language check, validation, duplicate check and change recording.
 */
internal suspend fun Tools.createExercise(exercise: Exercise) {
    core.store.putExercise(exercise)
}
