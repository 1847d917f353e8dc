/*
 * Maps the app's domain objects to and from SQLite rows through SQLDelight-generated queries and a
 * few raw driver calls. Reads fetch a parent row, then issue further queries for its child rows
 * (days, exercises, sets, names, parts, frames) and convert stored wire strings back into enum
 * values. Writes that own child rows first delete the old children, then insert the parent and its
 * children, storing each list index as a position column so that reads get the same order back.
 * create() sets up or migrates the schema, so it belongs before the other calls on a new database.
 * write() wraps any sequence of these calls in one serialized transaction.
 */
package app.obsalin.core

import app.cash.sqldelight.async.coroutines.awaitAsList
import app.cash.sqldelight.async.coroutines.awaitAsOne
import app.cash.sqldelight.async.coroutines.awaitAsOneOrNull
import app.cash.sqldelight.async.coroutines.awaitCreate
import app.cash.sqldelight.async.coroutines.awaitMigrate
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.obsalin.db.FitnessDb
import app.obsalin.db.Generation_job
import app.obsalin.db.Message
import app.obsalin.db.Record_change
import app.obsalin.db.Weight_record
import kotlin.math.max
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Local SQLite accessor; all methods are suspending.
 *
 * The persistence layer over the generated SQLDelight queries.
 *
 * Callers get normal suspend functions and domain types in and out; the mapping from the
 * generated row types stays here.
 *
 * Stored wire strings that match no enum entry raise CoreException("bad_value") rather than being
 * skipped.
 */
@Suppress("TooManyFunctions")
class Store(val driver: SqlDriver) {

    /**
     * Built over the same driver that create() and bulkInsert() use directly, so generated queries
     * and raw SQL see one database.
     */
    private val db: FitnessDb = FitnessDb(driver)

    // Creates or migrates the schema based on PRAGMA user_version, then stores the new version.
    suspend fun create() {
        // The mapper moves the cursor once. An empty result or a NULL column both read as 0, which
        // the branches below treat as a database with no schema yet.
        val current = driver
            .executeQuery(null, "PRAGMA user_version", { c ->
                QueryResult.Value(if (c.next().value) c.getLong(0) ?: 0L else 0L)
            }, 0)
            .await()
        // The schema version that the generated code describes. It is compared with the stored
        // user_version to pick create, migrate or reject.
        val target = FitnessDb.Schema.version
        // Version 0 means nothing has been created, so the full schema is built rather than
        // migrated.
        if (current == 0L) {
            FitnessDb.Schema.awaitCreate(driver)
        } else if (current < target) {
            FitnessDb.Schema.awaitMigrate(driver, current, target)
        } else if (current > target) {
            // A file written by a newer schema is refused, so that this code never reads or writes
            // tables it does not know.
            throw CoreException("database_too_new")
        }
        // Skipped when the versions are already equal. After create or migrate, the next call sees
        // current == target and does nothing.
        if (current != target) driver.execute(null, "PRAGMA user_version = $target", 0).await()
    }

    // ---- writes -------------------------------------------------------------------------

    // Every write runs in a transaction under one lock, so writes are serialized and applied atomically.
    private val writeLock = Mutex()

    /**
     * kotlinx Mutex is not reentrant, so calling write() from inside a block that is already
     * running under write() suspends forever. If the block throws, the transaction is rolled back
     * and the exception propagates.
     */
    suspend fun <T> write(block: suspend () -> T): T = writeLock.withLock { db.transactionWithResult { block() } }

    /**
     * Returns null when no row has this key.
     */
    suspend fun setting(key: String): String? = db.settingQueries.get(key).awaitAsOneOrNull()
    /**
     * A null value deletes the key rather than storing a NULL, so setting() then returns null for
     * it.
     */
    suspend fun putSetting(key: String, value: String?) {
        if (value == null) db.settingQueries.remove(key) else db.settingQueries.put(key, value)
    }

    /**
     * Keys become map keys, and value_ is the generated name of the value column.
     */
    suspend fun allSettings(): Map<String, String> =
        db.settingQueries.all().awaitAsList().associate { it.key to it.value_ }

    // ---- body / profile -----------------------------------------------------------------

    suspend fun profile(): Profile? = db.bodyQueries.getProfile().awaitAsOneOrNull()?.let {
        // Wire strings for sex and experience are matched against each enum's wire field. An
        // unknown value raises CoreException("bad_value") with the stored text.
        Profile(it.nickname,
            Sex.values().firstOrNull { s -> s.wire == it.sex } ?: throw CoreException("bad_value", it.sex),
            it.birth_year.toInt(), it.height_cm,
            Experience.values().firstOrNull { e -> e.wire == it.experience }
                ?: throw CoreException("bad_value", it.experience),
            it.version)
    }
    /**
     * Enums are stored as their wire strings and birthYear is widened to Long, mirroring the
     * conversions in profile().
     */
    suspend fun putProfile(p: Profile) {
        db.bodyQueries.putProfile(
            p.nickname, p.sex.wire, p.birthYear.toLong(), p.heightCm, p.experience.wire, p.version)
    }

    /**
     * Copies a weight row field by field into the domain WeightRecord.
     */
    private fun weight(r: Weight_record) =
        WeightRecord(r.id, r.weight_kg, r.measured_at, r.created_at, r.version)

    /**
     * Stores every field of the record as given, including id and version. Nothing is derived
     * here.
     */
    suspend fun putWeight(w: WeightRecord) {
        db.bodyQueries.insertWeight(
            w.id,
            w.weightKg,
            w.measuredAt,
            w.createdAt,
            w.version,
        )
    }

    /**
     * Returns null when no row has this id.
     */
    suspend fun weight(id: String): WeightRecord? = db.bodyQueries.weightById(id).awaitAsOneOrNull()?.let(::weight)

    /**
     * from and to are passed straight to the weightsBetween query. Their unit and whether the
     * bounds are inclusive are fixed by that query.
     */
    suspend fun weights(from: Long, to: Long): List<WeightRecord> =
        db.bodyQueries.weightsBetween(from, to).awaitAsList().map(::weight)

    /**
     * Each row is converted through weight(r).
     */
    suspend fun allWeights(): List<WeightRecord> = db.bodyQueries.allWeights().awaitAsList().map(::weight)

    /**
     * Returns null when there are no weight rows at all.
     */
    suspend fun latestWeight(): WeightRecord? = db.bodyQueries.latestWeight().awaitAsOneOrNull()?.let(::weight)

    /**
     * Removes a single weight row by id and touches no other table.
     */
    suspend fun deleteWeight(id: String) {
        db.bodyQueries.deleteWeight(id)
    }

    /**
     * Loads the whole plan tree with one query for the days, one per day for its exercises and one
     * per exercise for its sets. A plan with 3 days of 4 exercises therefore costs 1 + 3 + 12
     * queries.
     */
    private suspend fun plan(row: app.obsalin.db.Plan): app.obsalin.core.Plan {
        val days = db.planQueries.daysOfPlan(row.id).awaitAsList().map { d ->
            val exercises = db.planQueries.exercisesOfDay(d.id).awaitAsList().map { pe ->
                val sets = db.planQueries.setsOfPlanExercise(pe.id).awaitAsList().map {
                    // Nullable targets stay null when narrowed to Int, while rest_s is required.
                    PlanSet(it.id, it.target_reps?.toInt(), it.target_weight_kg, it.target_duration_s?.toInt(), it.rest_s.toInt())
                }
                // Sets keep the order in which setsOfPlanExercise returns them.
                PlanExercise(pe.id, pe.exercise_id, pe.note, sets)
            }
            // Days and exercises keep the order returned by their queries, which putPlan writes as
            // positions.
            TrainingDay(d.id, d.name, exercises)
        }
        // An unknown status wire raises CoreException("bad_value") after all child rows have
        // already been loaded.
        return app.obsalin.core.Plan(
            id = row.id,
            name = row.name,
            status = PlanStatus.values().find { it.wire == row.status } ?: throw CoreException("bad_value", row.status),
            weeklyTarget = row.weekly_target.toInt(),
            assumptions = row.assumptions,
            createdAt = row.created_at,
            activatedAt = row.activated_at,
            endedAt = row.ended_at,
            version = row.version,
            days = days
        )
    }

    /**
     * Returns null when no plan has this id; otherwise the full day, exercise and set tree is
     * included.
     */
    public suspend fun plan(id: String): app.obsalin.core.Plan? =
        db.planQueries.planById(id).awaitAsOneOrNull()?.let { plan(it) }

    /**
     * Each matching plan is expanded into its full tree, so the query count grows with plan size.
     */
    public suspend fun plans(status: PlanStatus): List<app.obsalin.core.Plan> =
        db.planQueries.plansByStatus(status.wire).awaitAsList().map { plan(it) }

    // ── PLANS ───────────────────────────────────────────────────────────────

    suspend fun allPlans(): List<Plan> =
        db.planQueries.allPlans().awaitAsList().map { plan(it) }

    /**
     * Call inside write() so that a failure part-way cannot leave a plan with missing children.
     */
    suspend fun putPlan(p: Plan) {
        // Replace the stored days, exercises and sets of the plan with the current ones.
        db.planQueries.deletePlanChildren(p.id).await()
        // The parent is written after its old children are removed, and before the new children
        // that refer to it by id.
        db.planQueries.insertPlan(
            p.id, p.name, p.status.wire, p.weeklyTarget.toLong(),
            p.assumptions, p.createdAt, p.activatedAt, p.endedAt, p.version
        )
        // The list index becomes the position column. For example, the second day is stored with
        // position 1 and its first exercise with position 0.
        p.days.forEachIndexed { di, d ->
            db.planQueries.insertDay(d.id, p.id, di.toLong(), d.name)
            // Exercise positions restart at 0 within each day.
            d.exercises.forEachIndexed { ei, e ->
                db.planQueries.insertPlanExercise(e.id, d.id, ei.toLong(), e.exerciseId, e.note)
                // Set positions restart at 0 within each exercise.
                e.sets.forEachIndexed { si, s ->
                    db.planQueries.insertPlanSet(
                        s.id, e.id, si.toLong(), s.targetReps?.toLong(),
                        s.targetWeightKg, s.targetDurationS?.toLong(), s.restS.toLong()
                    )
                }
            }
        }
    }

    /**
     * Children go first so that no day, exercise or set row is left pointing at a removed plan.
     */
    public suspend fun deletePlan(id: String) {
        db.planQueries.deletePlanChildren(id).await()
        // Removes the plan row itself once its child rows are gone.
        db.planQueries.deletePlan(id)
    }

    /**
     * Gives the count as a Long. A nonzero result shows the exercise is still used by at least one
     * plan.
     */
    public suspend fun plansUsingExercise(exerciseId: String): Long =
        db.planQueries.countPlansUsingExercise(exerciseId).awaitAsOne()

    // ---- exercises ----

    private suspend fun exercise(r: app.obsalin.db.Exercise, withSteps: Boolean): Exercise { val names = db.exerciseQueries.namesOf(r.id).awaitAsList().map { n -> ExerciseName(n.lang, n.text, n.is_alias != 0L) }
        // Steps are grouped by language, keeping query order within each language. When withSteps
        // is false the step query is skipped and the map is empty.
        val steps = if (withSteps) db.exerciseQueries.stepsOf(r.id).awaitAsList().groupBy({ it.lang }, { it.text }) else emptyMap()
        // source and recordMode are resolved from their wire strings, and an unknown value raises
        // CoreException("bad_value").
        return Exercise(
            id = r.id,
            source = ExerciseSource.values().firstOrNull { it.wire == r.source } ?: throw CoreException("bad_value", r.source),
            datasetId = r.dataset_id,
            bodyPart = r.body_part,
            equipment = r.equipment,
            target = r.target,
            recordMode = RecordMode.values().firstOrNull { it.wire == r.record_mode } ?: throw CoreException("bad_value", r.record_mode),
            version = r.version,
            names = names,
            steps = steps,
        )
    }

    /**
     * Steps load by default. Passing withSteps = false saves a query when only names are needed.
     */
    public suspend fun exercise(id: String, withSteps: Boolean = true): Exercise? =
        db.exerciseQueries.exerciseById(id).awaitAsOneOrNull()?.let { exercise(it, withSteps) }

    /**
     * All names come from one query grouped by exercise id, instead of one query per exercise.
     */
    public suspend fun allExercises(): List<Exercise> { val namesAll = db.exerciseQueries.allNames().awaitAsList().groupBy({ it.exercise_id }, { ExerciseName(it.lang, it.text, it.is_alias != 0L) })
        // Steps are not loaded here and are left to the constructor's default. An exercise with no
        // names gets an empty list.
        return db.exerciseQueries.allExercises().awaitAsList().map { r ->
            Exercise(r.id, ExerciseSource.values().firstOrNull { it.wire == r.source } ?: throw CoreException("bad_value", r.source), r.dataset_id, r.body_part, r.equipment, r.target,
                RecordMode.values().firstOrNull { it.wire == r.record_mode } ?: throw CoreException("bad_value", r.record_mode), r.version, namesAll[r.id].orEmpty())
        }
    }

    // --- exercises -----------------------------------------------------------------

    suspend fun putExercise(e: Exercise) {
        // Old names and steps are removed so that the lists in e replace them rather than adding
        // to them.
        db.exerciseQueries.deleteNamesOf(e.id)
        // Clears the exercise's old steps in every language before the new ones are written.
        db.exerciseQueries.deleteStepsOf(e.id)
        // The exercise row is written between removing its old texts and inserting the new ones.
        db.exerciseQueries.insertExercise(
            e.id, e.source.wire, e.datasetId, e.bodyPart, e.equipment, e.target,
            e.recordMode.wire, e.version,
        )
        // Each name is also stored in the normalized form from Rules.normalize, which is the form
        // exerciseIdsByNormalized searches. isAlias is stored as 1 or 0.
        for (n in e.names) db.exerciseQueries.insertName(
            e.id, n.lang, n.text, if (n.isAlias) 1 else 0, Rules.normalize(n.text),
        )
        // The step index within each language list is stored as its position, starting at 0 for
        // each language.
        for ((lang, list) in e.steps) for ((i, s) in list.withIndex()) {
            // Writes one step row under the exercise id, its language and that position.
            db.exerciseQueries.insertStep(e.id, lang, i.toLong(), s)
        }
    }

    /**
     * Names and steps are removed before the exercise row that they belong to.
     */
    suspend fun deleteExercise(id: String) {
        // Clears the exercise's names and steps in every language.
        db.exerciseQueries.deleteNamesOf(id); db.exerciseQueries.deleteStepsOf(id)
        // Removes the exercise row last, once its name and step rows are gone.
        db.exerciseQueries.deleteExercise(id)
    }

    /**
     * The argument should already be normalized the same way putExercise normalizes names, or
     * nothing will match.
     */
    suspend fun exerciseIdsByNormalized(normalized: String): List<String> =
        db.exerciseQueries.exerciseIdsByNormalized(normalized).awaitAsList()

    /**
     * Returns the number of exercises that the countBuiltin query counts.
     */
    suspend fun countBuiltin(): Long =
        db.exerciseQueries.countBuiltin().awaitAsOne()

    /** Batched multi-row upsert on the raw driver. */
    suspend fun bulkInsert(table: String, columns: List<String>, rows: List<List<Any?>>) {
        // For example, 7 columns give 900 / 7 = 128 rows per statement, which is 896 parameters.
        // More than 900 columns still give batches of 1 row.
        val batch = max(1, 900 / columns.size) // at most 900 bound parameters per statement
        // For example, 1000 rows of 7 columns run as 7 statements of 128 rows plus one of 104.
        for (chunk in rows.chunked(batch)) {
            // Builds one "(?,?,…)" group per row in the chunk, joined by commas.
            val rowPh = chunk.joinToString(",") { "(" + columns.joinToString(",") { "?" } + ")" }
            // With OR REPLACE, a row that hits an existing key replaces that row instead of
            // failing the batch.
            val sql = "INSERT OR REPLACE INTO $table (${columns.joinToString(",")}) VALUES $rowPh"
            // The parameter count assumes that every row has exactly columns.size values, in the
            // same order as columns.
            driver.execute(null, sql, chunk.size * columns.size) {
                // i runs across the whole chunk, so the first value of the second row binds at
                // index columns.size.
                var i = 0
                // Values bind row by row, then column by column, matching the placeholder order in
                // sql.
                for (row in chunk) for (v in row) {
                    when (v) {
                        // null is bound as a SQL NULL through the string binder. Int is widened to
                        // Long, and types not listed are stored as their toString() text.
                        null -> bindString(i, null)
                        is String -> bindString(i, v)
                        is Long -> bindLong(i, v)
                        is Int -> bindLong(i, v.toLong())
                        is Double -> bindDouble(i, v)
                        else -> bindString(i, v.toString())
                    }
                    // Moves to the next placeholder after every value.
                    i++
                }
            }.await()
        }
    }

    /**
     * Runs the deleteBuiltinTexts query and waits for it to finish.
     */
    suspend fun deleteBuiltinTexts() {
        db.exerciseQueries.deleteBuiltinTexts().await()
    }

    // ── выгрузить тренировку с дочерними строками ──
    private suspend fun training(r: app.obsalin.db.Training): Training {
        // Like plan(row), this uses one query for the exercises and one per exercise for its sets.
        val exercises = db.trainingQueries.exercisesOfTraining(r.id).awaitAsList().map { te ->
            val sets = db.trainingQueries.setsOfTrainingExercise(te.id).awaitAsList().map { s ->
                TrainingSet(
                    s.id, s.target_reps?.toInt(), s.target_weight_kg,
                    s.target_duration_s?.toInt(), s.rest_s.toInt(),
                    s.result.let { value ->
                        SetResult.values().firstOrNull { it.wire == value }
                            ?: throw CoreException("bad_value", value)
                    },
                    s.actual_reps?.toInt(), s.actual_weight_kg, s.actual_duration_s?.toInt(),
                )
            }
            // name_snapshot is kept as stored, so it does not change if the exercise is later
            // renamed.
            TrainingExercise(
                te.id, te.exercise_id, te.name_snapshot,
                te.record_mode.let { value ->
                    RecordMode.values().firstOrNull { it.wire == value }
                        ?: throw CoreException("bad_value", value)
                },
                sets,
            )
        }
        // kind and status are resolved after the child rows are loaded, so a bad wire value fails
        // only after those queries have run.
        return Training(
            r.id,
            r.kind.let { value ->
                TrainingKind.values().firstOrNull { it.wire == value }
                    ?: throw CoreException("bad_value", value)
            },
            r.plan_id, r.training_day_id, r.day_name,
            r.status.let { value ->
                TrainingStatus.values().firstOrNull { it.wire == value }
                    ?: throw CoreException("bad_value", value)
            },
            r.date, r.started_at, r.ended_at, r.feeling, r.version, exercises,
        )
    }

    /**
     * Returns null when no training has this id.
     */
    suspend fun training(id: String): Training? =
        db.trainingQueries.trainingById(id).awaitAsOneOrNull()?.let { training(it) }

    /**
     * Only one row is expected. awaitAsOneOrNull throws if the inProgress query returns more than
     * one row.
     */
    suspend fun inProgressTraining(): Training? =
        db.trainingQueries.inProgress().awaitAsOneOrNull()?.let { training(it) }

    /**
     * Every training is expanded with its exercises and sets.
     */
    suspend fun allTrainings(): List<Training> =
        db.trainingQueries.allTrainings().awaitAsList().map { training(it) }

    /**
     * from and to are passed to trainingsBetween as strings, in whatever date format the date
     * column uses.
     */
    suspend fun trainingsBetween(from: String, to: String): List<Training> =
        db.trainingQueries.trainingsBetween(from, to).awaitAsList().map { training(it) }

    /**
     * Returns null when the plan has no training. Which training counts as latest is decided by
     * the latestOfPlan query.
     */
    suspend fun latestTrainingOfPlan(planId: String): Training? =
        db.trainingQueries.latestOfPlan(planId).awaitAsOneOrNull()?.let { training(it) }

    /**
     * Counts the trainings whose date equals this string.
     */
    suspend fun countTrainingsOn(date: String): Long =
       db.trainingQueries
           .countOnDate(date).awaitAsOne()

    /**
     * Call inside write() so that removing and re-adding child rows is all-or-nothing.
     */
    suspend fun putTraining(t: Training) {
        // Old exercises and sets are cleared so that the lists in t replace them completely.
        db.trainingQueries.deleteTrainingChildren(t.id).await()
        // The training row is written before the child rows that refer to its id.
        db.trainingQueries.insertTraining(
            t.id, t.kind.wire, t.planId, t.trainingDayId, t.dayName, t.status.wire,
            t.date, t.startedAt, t.endedAt, t.feeling, t.version
        )
        // The exercise's index becomes its position, and recordMode is stored alongside the name
        // snapshot.
        t.exercises.forEachIndexed { ei, e ->
            db.trainingQueries.insertTrainingExercise(
                e.id, t.id, ei.toLong(), e.exerciseId, e.nameSnapshot, e.recordMode.wire
            )
            // Set positions restart at 0 for each exercise, and result is stored as its wire
            // string.
            e.sets.forEachIndexed { i, s ->
                db.trainingQueries.insertTrainingSet(
                    s.id, e.id, i.toLong(), s.targetReps?.toLong(), s.targetWeightKg,
                    s.targetDurationS?.toLong(), s.restS.toLong(),
                    s.result.wire, s.actualReps?.toLong(), s.actualWeightKg, s.actualDurationS?.toLong()
                )
            }
        }
    }

    // Child rows are removed first, then the training itself.
    suspend fun deleteTraining(id: String) {
        // Awaited so that child removal finishes before the parent row is deleted.
        db.trainingQueries.deleteTrainingChildren(id).await()
        // Removes the training row itself after its exercises and sets.
        db.trainingQueries.deleteTraining(id)
    }

    // --- chat ---------------------------------------------------------------

    private fun conversation(r: app.obsalin.db.Conversation) =
        Conversation(r.id, r.title, r.model_ref, r.created_at, r.last_active_at, r.summary, r.summary_until)

    /**
     * Returns null when no conversation has this id.
     */
    suspend fun conversation(id: String): Conversation? = db.chatQueries
        .conversationById(id).awaitAsOneOrNull()?.let { conversation(it) }

    /**
     * Each row is converted through conversation(r).
     */
    suspend fun conversations(): List<Conversation> =
        db.chatQueries.allConversations().awaitAsList().map { conversation(it) }

    /**
     * Stores every field of the conversation, including the summary and summaryUntil.
     */
    suspend fun putConversation(c: Conversation) {
        db.chatQueries.insertConversation(
            c.id, c.title, c.modelRef, c.createdAt, c.lastActiveAt, c.summary,
            c.summaryUntil,
        )
    }

    /**
     * The new title comes first and the id second, following the parameter order of the generated
     * query.
     */
    suspend fun renameConversation(id: String, title: String) {
        db.chatQueries.renameConversation(title, id)
    }

    /**
     * Sets the last-active time to at. The value comes first, then the id.
     */
    suspend fun touchConversation(id: String, at: Long) {
        db.chatQueries.touchConversation(at, id)
    }

    /**
     * Changes only the model reference of this conversation.
     */
    suspend fun setConversationModel(id: String, modelRef: String) {
        db.chatQueries.setConversationModel(modelRef, id)
    }

    /**
     * until may be null, and it is written together with the summary text.
     */
    suspend fun setSummary(id: String, summary: String, until: Long?) {
        db.chatQueries.setSummary(summary, until, id)
    }

    /**
     * Returns only ids. Matching is defined by the searchConversationIds query.
     */
    suspend fun searchConversationIds(q: String): List<String> =
        db.chatQueries.searchConversationIds(q).awaitAsList()

    @Throws(CoreException::class)
    private suspend fun attachment(r: app.obsalin.db.Attachment): Attachment {
        // Frames keep the order returned by framesOf.
        val frames = db.chatQueries.framesOf(r.id).awaitAsList().map { Frame(it.time_ms, it.file_path) }
        // kind is resolved from its wire string, and an unknown value raises
        // CoreException("bad_value").
        return Attachment(
            r.id,
            AttachmentKind.values().firstOrNull { it.wire == r.kind } ?: throw CoreException("bad_value", r.kind),
            r.mime,
            r.file_path,
            r.duration_ms,
            frames,
        )
    }

    // ---- messages ----

    // Parts and attachments are loaded first, then the wire values are resolved.
    private suspend fun message(r: Message) = ChatMessage(
        parts = db.chatQueries.partsOf(r.id).awaitAsList().map { coreJson.decodeFromString<Part>(it.payload) },
        attachments = db.chatQueries.attachmentsOf(r.id).awaitAsList().map { attachment(it) },
        id = r.id,
        conversationId = r.conversation_id,
        role = MessageRole.entries.firstOrNull { it.wire == r.role } ?: throw CoreException("bad_value", r.role),
        status = MessageStatus.entries.firstOrNull { it.wire == r.status } ?: throw CoreException("bad_value", r.status),
        modelId = r.model_id,
        thinkingDepth = r.thinking_depth?.let { v -> ThinkingDepth.entries.firstOrNull { it.wire == v } ?: throw CoreException("bad_value", v) },
        createdAt = r.created_at,
    )

    /**
     * Returns null when no message has this id; otherwise its parts and attachments are loaded
     * too.
     */
    suspend fun message(id: String): ChatMessage? =
        db.chatQueries.messageById(id).awaitAsOneOrNull()?.let { message(it) }

    /**
     * Each message costs two extra queries, one for parts and one for attachments, plus one for
     * each attachment's frames.
     */
    suspend fun messages(conversationId: String): List<ChatMessage> =
        db.chatQueries.messagesOf(conversationId).awaitAsList().map { message(it) }

    // (id, conversation_id) pairs
    suspend fun messageIdsWithStatus(status: MessageStatus): List<Pair<String, String>> =
        db.chatQueries.messagesByStatus(status.wire).awaitAsList()
            .map { it.id to it.conversation_id }

    // ---- Chat messages ---------------------------------------------------------

    suspend fun putMessage(m: ChatMessage) {
        // The message row is written first, then its parts are replaced in full.
        db.chatQueries.insertMessage(
            m.id, m.conversationId, m.role.wire, m.status.wire, m.modelId,
            m.thinkingDepth?.wire, m.createdAt,
        )
        // Old parts are dropped so that re-saving a message with fewer parts leaves no extra ones
        // behind.
        db.chatQueries.deletePartsOf(m.id)
        // Each part is stored as JSON from Part.serializer() together with its kind label and list
        // index, and message() decodes the same JSON.
        m.parts.forEachIndexed { i, p ->
            db.chatQueries.insertPart(m.id, i.toLong(), kindOf(p), coreJson.encodeToString(Part.serializer(), p))
        }
        // Each attachment row is written, then its frames are cleared and rewritten from a.frames.
        m.attachments.forEach { a ->
            db.chatQueries.insertAttachment(a.id, m.id, a.kind.wire, a.mime, a.filePath, a.durationMs)
            db.chatQueries.deleteFramesOf(a.id)
            a.frames.forEach { f -> db.chatQueries.insertFrame(a.id, f.timeMs, f.filePath) }
        }
    }

    /**
     * Updates only the status column. The value comes first, then the id.
     */
    suspend fun setMessageStatus(id: String, status: MessageStatus) {
        db.chatQueries.setMessageStatus(status.wire, id)
    }

    /**
     * Removal runs from the leaves up: frames of each attachment, then attachments, then parts,
     * then the message.
     */
    suspend fun deleteMessage(id: String) {
        // Attachments are listed before they are deleted so that their ids are still available to
        // clear their frames.
        db.chatQueries.attachmentsOf(id).awaitAsList().forEach { db.chatQueries.deleteFramesOf(it.id) }
        // Removes the attachment rows once their frames are gone.
        db.chatQueries.deleteAttachmentsOf(id)
        // Removes the message's parts.
        db.chatQueries.deletePartsOf(id)
        // Removes the message row last.
        db.chatQueries.deleteMessage(id)
    }

    // ── conversations ────────────────────────────────────────────────────

    /** The files referenced by a conversation's attachments, each followed by the files of
     *  that attachment's stored frames. */
    suspend fun conversationFiles(conversationId: String): List<String> =
        db.chatQueries.attachmentsOfConversation(conversationId).awaitAsList().flatMap { a ->
            listOf(a.file_path) + db.chatQueries.framesOf(a.id).awaitAsList().map { it.file_path }
        }

    /** Deletes every message of the conversation through [deleteMessage], then the conversation
     *  itself. */
    suspend fun deleteConversation(id: String) {
        // Each message goes through deleteMessage, so its frames, attachments and parts are
        // removed before the conversation row.
        db.chatQueries.messagesOf(id).awaitAsList().forEach { deleteMessage(it.id) }
        // Runs after every message of the conversation has been removed.
        db.chatQueries.deleteConversation(id)
    }

    /**
     * The when has no else branch, so adding a subtype of Part will not compile until it gets a
     * label here.
     */
    private fun kindOf(p: Part): String = when (p) {
        is Part.Text         -> "text"
        is Part.AttachmentRef -> "attachment"
        is Part.ToolProgress -> "tool_progress"
        is Part.RecordCard   -> "record_card"
        is Part.DraftCard    -> "draft_card"
        is Part.Notice       -> "notice"
    }

    // ── record_change (the undo ledger) ──────────────────────────────────

    private fun change(r: Record_change) = RecordChange(
        r.id, r.message_id, r.table_name, r.row_id, r.op, r.before_json, r.version_after, r.undone_at,
    )

    /**
     * Adds one entry to the undo ledger. undoneAt is stored as given.
     */
    suspend fun putChange(c: RecordChange) {
        db.chatQueries.insertChange(
            c.id, c.messageId, c.table, c.rowId, c.op,
            c.beforeJson, c.versionAfter, c.undoneAt,
        )
    }

    /**
     * Returns null when no change has this id.
     */
    suspend fun change(id: String): RecordChange? =
        db.chatQueries.changeById(id).awaitAsOneOrNull()?.let { change(it) }

    /**
     * Returns the ledger entries recorded for one message.
     */
    suspend fun changesOf(messageId: String): List<RecordChange> =
        db.chatQueries.changesOf(messageId).awaitAsList().map { change(it) }

    /**
     * Stamps the entry with the undo time. The time comes first, then the id.
     */
    suspend fun markUndone(id: String, at: Long) {
        db.chatQueries.markUndone(at, id)
    }

    /**
     * Removes every ledger entry of the message in one query.
     */
    suspend fun deleteChangesOf(messageId: String) {
        db.chatQueries.deleteChangesOf(messageId)
    }

    // ── memories ─────────────────────────────────────────────────────────

    // A stored category that matches no known wire value is rejected as a bad value.
    private fun memory(r: app.obsalin.db.Memory): Memory {
        // The category wire string must match a MemoryCategory entry.
        val category = MemoryCategory.values().firstOrNull { it.wire == r.category }
            ?: throw CoreException("bad_value", r.category)
        return Memory(
            r.id, category, r.text, r.source, r.created_at, r.updated_at, r.version,
        )
    }

    // Memory, preset and provider operations that read, write and delete rows through the
    // database and convert them to the core model types.
    // ---- MEMORIES ----

    suspend fun memories(): List<Memory> = db.miscQueries.allMemories().awaitAsList().map { memory(it) }
    /**
     * Returns null when no memory has this id.
     */
    suspend fun memory(id: String): Memory? = db.miscQueries.memoryById(id).awaitAsOneOrNull()?.let { memory(it) }
    /**
     * The category is stored as its wire string, and the other fields are stored as given.
     */
    suspend fun putMemory(m: Memory) {
        db.miscQueries.insertMemory(m.id, m.category.wire, m.text, m.source, m.createdAt, m.updatedAt, m.version)
    }

    /**
     * Removes a single memory row by id.
     */
    suspend fun deleteMemory(id: String) { db.miscQueries.deleteMemory(id) }

    // ---- PRESET_PROMPTS ----

    suspend fun presets(): List<PresetPrompt> = db.miscQueries.allPresets().awaitAsList().map {
        // position is narrowed to Int, and builtin_key is passed through unchanged.
        PresetPrompt(it.id, it.text, it.position.toInt(), it.builtin_key)
    }

    /**
     * position is widened to Long for storage.
     */
    suspend fun putPreset(p: PresetPrompt) {
        db.miscQueries.insertPreset(p.id, p.text, p.position.toLong(), p.builtinKey)
    }

    /**
     * Removes a single preset row by id.
     */
    suspend fun deletePreset(id: String) { db.miscQueries.deletePreset(id) }

    // ---- PROVIDERS ----

    // Image and thinking support come from the provider's first custom model, if any.
    private suspend fun provider(r: app.obsalin.db.Provider): Provider {
        // With no custom-model row, c is null and both capability flags below come out false.
        val c = db.miscQueries.customModelsOf(r.id).awaitAsList().firstOrNull()
        // Flags are true only when the stored value is exactly 1. session_only treats any nonzero
        // value as true.
        return Provider(r.id, ProviderKind.values().firstOrNull { it.wire == r.kind } ?: throw CoreException("bad_value", r.kind), r.name, r.base_url, r.model_id, r.secret_ref, r.session_only != 0L, r.tested_at, c?.supports_image == 1L, c?.supports_thinking == 1L)
    }
    /**
     * Each provider costs one extra query for its custom models.
     */
    suspend fun providers(): List<Provider> = db.miscQueries.allProviders().awaitAsList().map { provider(it) }

    /**
     * Returns null when no provider has this id.
     */
    suspend fun provider(id: String): Provider? =
        db.miscQueries.providerById(id).awaitAsOneOrNull()?.let { provider(it) }

    /**
     * Call inside write() so that the provider row and its custom-model row change together.
     */
    suspend fun putProvider(p: Provider) {
        // Keeps a local reference to the misc queries for the calls below.
        val q = db.miscQueries
        q.insertProvider(
            p.id, p.kind.wire, p.name, p.baseUrl, p.modelId, p.secretRef,
            if (p.sessionOnly) 1L else 0L, p.testedAt,
        )
        // Only a Custom provider stores its model with explicit capability flags.
        q.deleteCustomModelsOf(p.id)
        // For a Custom provider, the provider id is used both as the custom model's own id and as
        // its provider id, so there is at most one such row.
        if (p.kind == ProviderKind.Custom) {
            // The capability flags are stored as 1 or 0 and read back by provider(r).
            q.insertCustomModel(
                p.id, p.id, p.modelId,
                if (p.supportsImage) 1L else 0L, if (p.supportsThinking) 1L else 0L,
            )
        }
    }

    /**
     * The custom models are removed before the provider they belong to.
     */
    suspend fun deleteProvider(id: String) {
        // Removes the provider's custom-model rows.
        db.miscQueries.deleteCustomModelsOf(id)
        // Removes the provider row itself.
        db.miscQueries.deleteProvider(id)
    }

    /**
     * An unknown status wire raises CoreException("bad_value"), and attempts is narrowed to Int.
     */
    private fun job(r: Generation_job): GenerationJob = GenerationJob(
        r.id, JobStatus.values().find { it.wire == r.status } ?: throw CoreException("bad_value", r.status),
        r.attempts.toInt(),
        r.error, r.goal, r.plan_id, r.conversation_id, r.created_at, r.updated_at,
    )

    /**
     * Returns null when the currentJob query finds no row.
     */
    suspend fun currentJob(): GenerationJob? =
        db.miscQueries.currentJob().awaitAsOneOrNull()?.let { job(it) }

    /**
     * Stores the job with its status as a wire string and attempts widened to Long.
     */
    suspend fun putJob(j: GenerationJob) {
        // Every field of the job is passed through as given.
        db.miscQueries.insertJob(
            j.id, j.status.wire, j.attempts.toLong(), j.error, j.goal,
            j.planId, j.conversationId, j.createdAt, j.updatedAt,
        )
    }
}
