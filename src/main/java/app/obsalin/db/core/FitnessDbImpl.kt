/*
 * Binds the FitnessDb query interface to a SQL driver and defines the schema that builds the
 * database's tables and indexes. FitnessDbImpl passes one driver both to its transaction base
 * class and to each query group, so queries and transactions share one connection source.
 * Schema.create runs every CREATE TABLE and then every CREATE INDEX, awaiting each statement
 * before starting the next, so no index is built before its table exists. The two KClass
 * extensions are the entry points: one returns the schema and the other wraps a given driver. The
 * query groups rely on the tables from Schema.create already being present on that driver.
 */
package app.obsalin.db.core

import app.cash.sqldelight.SuspendingTransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import app.obsalin.db.BodyQueries
import app.obsalin.db.ChatQueries
import app.obsalin.db.ExerciseQueries
import app.obsalin.db.FitnessDb
import app.obsalin.db.MiscQueries
import app.obsalin.db.PlanQueries
import app.obsalin.db.SettingQueries
import app.obsalin.db.TrainingQueries
import kotlin.reflect.KClass

/**
 * Exposes the schema through the FitnessDb class object, so callers can reach it as
 * FitnessDb::class.schema without naming the internal implementation type.
 */
internal val KClass<FitnessDb>.schema: SqlSchema<QueryResult.AsyncValue<Unit>>
  get() = FitnessDbImpl.Schema

/**
 * Each call builds a new FitnessDbImpl, and with it a fresh set of query objects around the given
 * driver.
 */
internal fun KClass<FitnessDb>.newInstance(driver: SqlDriver): FitnessDb = FitnessDbImpl(driver)

/**
 * The driver is not kept as a property here; it goes to the base class for transactions and into
 * each query group's constructor below.
 */
internal class FitnessDbImpl(
  driver: SqlDriver,
) : SuspendingTransacterImpl(driver), FitnessDb {
  // All seven query groups receive the same driver instance, so a transaction opened through this
  // object covers statements issued by any of them.
  override val bodyQueries: BodyQueries = BodyQueries(driver)

  override val chatQueries: ChatQueries = ChatQueries(driver)

  override val exerciseQueries: ExerciseQueries = ExerciseQueries(driver)

  override val miscQueries: MiscQueries = MiscQueries(driver)

  override val planQueries: PlanQueries = PlanQueries(driver)

  override val settingQueries: SettingQueries = SettingQueries(driver)

  override val trainingQueries: TrainingQueries = TrainingQueries(driver)

  // The result type is asynchronous, so the driver must support suspending execution; every
  // statement below is awaited inside a coroutine.
  public object Schema : SqlSchema<QueryResult.AsyncValue<Unit>> {
    // The driver compares this number with the version stored in the database to decide whether to
    // create the schema or migrate it.
    override val version: Long
      get() = 1

    // The null identifier means no prepared statement is cached for reuse, and the 0 means there
    // are no bind parameters. trimMargin removes each line's indent up to and including the
    // leading bar.
    override fun create(driver: SqlDriver): QueryResult.AsyncValue<Unit> = QueryResult.AsyncValue {
	      // The CHECK on id allows only the value 1, which limits the table to a single row;
	      // inserting a row with id 2 fails the constraint.
	      driver.execute(null, """
	          |CREATE TABLE profile (
	          |  id INTEGER NOT NULL PRIMARY KEY CHECK (id = 1),
	          |  nickname TEXT,
	          |  sex TEXT NOT NULL,
	          |  birth_year INTEGER NOT NULL,
	          |  height_cm REAL NOT NULL,
	          |  experience TEXT NOT NULL,
	          |  version INTEGER NOT NULL
	          |)
	          """.trimMargin(), 0).await()
	      driver.execute(null, """
	          |CREATE TABLE weight_record (
	          |  id TEXT NOT NULL PRIMARY KEY,
	          |  weight_kg REAL NOT NULL,
	          |  measured_at INTEGER NOT NULL,
	          |  created_at INTEGER NOT NULL,
	          |  version INTEGER NOT NULL
	          |)
	          """.trimMargin(), 0).await()
	      // summary and summary_until are nullable, so a conversation can exist with neither of
	      // them set.
	      driver.execute(null, """
	          |CREATE TABLE conversation (
	          |  id TEXT NOT NULL PRIMARY KEY,
	          |  title TEXT NOT NULL,
	          |  model_ref TEXT,
	          |  created_at INTEGER NOT NULL,
	          |  last_active_at INTEGER NOT NULL,
	          |  summary TEXT,
	          |  summary_until INTEGER
	          |)
	          """.trimMargin(), 0).await()
	      // Deleting a conversation removes its messages. In SQLite, ON DELETE CASCADE only acts
	      // when foreign key enforcement is switched on for the connection.
	      driver.execute(null, """
	          |CREATE TABLE message (
	          |  id TEXT NOT NULL PRIMARY KEY,
	          |  conversation_id TEXT NOT NULL REFERENCES conversation (id) ON DELETE CASCADE,
	          |  role TEXT NOT NULL,
	          |  status TEXT NOT NULL,
	          |  model_id TEXT,
	          |  thinking_depth TEXT,
	          |  created_at INTEGER NOT NULL
	          |)
	          """.trimMargin(), 0).await()
	      // There is no primary key; a message's parts are identified by message_id together with
	      // position, and nothing in the table stops two parts from sharing a position.
	      driver.execute(null, """
	          |CREATE TABLE message_part (
	          |  message_id TEXT NOT NULL REFERENCES message (id) ON DELETE CASCADE,
	          |  position INTEGER NOT NULL,
	          |  kind TEXT NOT NULL,
	          |  payload TEXT NOT NULL
	          |)
	          """.trimMargin(), 0).await()
	      // Deleting a message removes its attachments, and through the frame table below also
	      // their frames, so one delete can clear three levels.
	      driver.execute(null, """
	          |CREATE TABLE attachment (
	          |  id TEXT NOT NULL PRIMARY KEY,
	          |  message_id TEXT NOT NULL REFERENCES message (id) ON DELETE CASCADE,
	          |  kind TEXT NOT NULL,
	          |  mime TEXT NOT NULL,
	          |  file_path TEXT NOT NULL,
	          |  duration_ms INTEGER
	          |)
	          """.trimMargin(), 0).await()
	      driver.execute(null, """
	          |CREATE TABLE frame (
	          |  attachment_id TEXT NOT NULL REFERENCES attachment (id) ON DELETE CASCADE,
	          |  time_ms INTEGER NOT NULL,
	          |  file_path TEXT NOT NULL
	          |)
	          """.trimMargin(), 0).await()
	      // message_id has no REFERENCES clause, so deleting a message does not remove its rows
	      // here through a cascade.
	      driver.execute(null, """
	          |CREATE TABLE record_change (
	          |  id TEXT NOT NULL PRIMARY KEY,
	          |  message_id TEXT NOT NULL,
	          |  table_name TEXT NOT NULL,
	          |  row_id TEXT NOT NULL,
	          |  op TEXT NOT NULL,
	          |  before_json TEXT,
	          |  version_after INTEGER NOT NULL,
	          |  undone_at INTEGER
	          |)
	          """.trimMargin(), 0).await()
	      // Names and steps sit in child tables keyed by language, so one exercise row can carry
	      // text in several languages.
	      driver.execute(null, """
	          |CREATE TABLE exercise (
	          |  id TEXT NOT NULL PRIMARY KEY,
	          |  source TEXT NOT NULL,
	          |  dataset_id TEXT,
	          |  body_part TEXT NOT NULL,
	          |  equipment TEXT NOT NULL,
	          |  target TEXT NOT NULL,
	          |  record_mode TEXT NOT NULL,
	          |  version INTEGER NOT NULL
	          |)
	          """.trimMargin(), 0).await()
	      // is_alias is stored as INTEGER because SQLite has no boolean column type; normalized
	      // holds a second form of text that is indexed for lookups further down.
	      driver.execute(null, """
	          |CREATE TABLE exercise_name (
	          |  exercise_id TEXT NOT NULL REFERENCES exercise (id) ON DELETE CASCADE,
	          |  lang TEXT NOT NULL,
	          |  text TEXT NOT NULL,
	          |  is_alias INTEGER NOT NULL,
	          |  normalized TEXT NOT NULL
	          |)
	          """.trimMargin(), 0).await()
	      // Steps are ordered by position within each exercise_id and lang pair.
	      driver.execute(null, """
	          |CREATE TABLE exercise_step (
	          |  exercise_id TEXT NOT NULL REFERENCES exercise (id) ON DELETE CASCADE,
	          |  lang TEXT NOT NULL,
	          |  position INTEGER NOT NULL,
	          |  text TEXT NOT NULL
	          |)
	          """.trimMargin(), 0).await()
	      driver.execute(null, """
	          |CREATE TABLE memory (
	          |  id TEXT NOT NULL PRIMARY KEY,
	          |  category TEXT NOT NULL,
	          |  text TEXT NOT NULL,
	          |  source TEXT NOT NULL,
	          |  created_at INTEGER NOT NULL,
	          |  updated_at INTEGER NOT NULL,
	          |  version INTEGER NOT NULL
	          |)
	          """.trimMargin(), 0).await()
	      // builtin_key is nullable, so rows can exist with or without one.
	      driver.execute(null, """
	          |CREATE TABLE preset_prompt (
	          |  id TEXT NOT NULL PRIMARY KEY,
	          |  text TEXT NOT NULL,
	          |  position INTEGER NOT NULL,
	          |  builtin_key TEXT
	          |)
	          """.trimMargin(), 0).await()
	      // session_only is an INTEGER used as a flag, the same way as the other boolean-like
	      // columns.
	      driver.execute(null, """
	          |CREATE TABLE provider (
	          |  id TEXT NOT NULL PRIMARY KEY,
	          |  kind TEXT NOT NULL,
	          |  name TEXT NOT NULL,
	          |  base_url TEXT,
	          |  model_id TEXT NOT NULL,
	          |  secret_ref TEXT,
	          |  session_only INTEGER NOT NULL,
	          |  tested_at INTEGER
	          |)
	          """.trimMargin(), 0).await()
	      // Deleting a provider removes its custom_model rows through the cascade.
	      driver.execute(null, """
	          |CREATE TABLE custom_model (
	          |  id TEXT NOT NULL PRIMARY KEY,
	          |  provider_id TEXT NOT NULL REFERENCES provider (id) ON DELETE CASCADE,
	          |  model_id TEXT NOT NULL,
	          |  supports_image INTEGER NOT NULL,
	          |  supports_thinking INTEGER NOT NULL
	          |)
	          """.trimMargin(), 0).await()
	      // plan_id and conversation_id are nullable and have no REFERENCES clause, so deleting a
	      // plan or conversation leaves these rows unchanged.
	      driver.execute(null, """
	          |CREATE TABLE generation_job (
	          |  id TEXT NOT NULL PRIMARY KEY,
	          |  status TEXT NOT NULL,
	          |  attempts INTEGER NOT NULL,
	          |  error TEXT,
	          |  goal TEXT NOT NULL,
	          |  plan_id TEXT,
	          |  conversation_id TEXT,
	          |  created_at INTEGER NOT NULL,
	          |  updated_at INTEGER NOT NULL
	          |)
	          """.trimMargin(), 0).await()
	      // Deleting a plan cascades in three steps: plan to training_day, to plan_exercise, to
	      // plan_set.
	      driver.execute(null, """
	          |CREATE TABLE plan (
	          |  id TEXT NOT NULL PRIMARY KEY,
	          |  name TEXT NOT NULL,
	          |  status TEXT NOT NULL,
	          |  weekly_target INTEGER NOT NULL,
	          |  assumptions TEXT NOT NULL,
	          |  created_at INTEGER NOT NULL,
	          |  activated_at INTEGER,
	          |  ended_at INTEGER,
	          |  version INTEGER NOT NULL
	          |)
	          """.trimMargin(), 0).await()
	      driver.execute(null, """
	          |CREATE TABLE training_day (
	          |  id TEXT NOT NULL PRIMARY KEY,
	          |  plan_id TEXT NOT NULL REFERENCES plan (id) ON DELETE CASCADE,
	          |  position INTEGER NOT NULL,
	          |  name TEXT NOT NULL
	          |)
	          """.trimMargin(), 0).await()
	      // exercise_id has no REFERENCES clause, so deleting an exercise does not cascade into
	      // plan rows.
	      driver.execute(null, """
	          |CREATE TABLE plan_exercise (
	          |  id TEXT NOT NULL PRIMARY KEY,
	          |  training_day_id TEXT NOT NULL REFERENCES training_day (id) ON DELETE CASCADE,
	          |  position INTEGER NOT NULL,
	          |  exercise_id TEXT NOT NULL,
	          |  note TEXT NOT NULL
	          |)
	          """.trimMargin(), 0).await()
	      // Each target column is nullable, so a set can hold reps, weight, duration or any mix of
	      // them; rest_s is the only required value.
	      driver.execute(null, """
	          |CREATE TABLE plan_set (
	          |  id TEXT NOT NULL PRIMARY KEY,
	          |  plan_exercise_id TEXT NOT NULL REFERENCES plan_exercise (id) ON DELETE CASCADE,
	          |  position INTEGER NOT NULL,
	          |  target_reps INTEGER,
	          |  target_weight_kg REAL,
	          |  target_duration_s INTEGER,
	          |  rest_s INTEGER NOT NULL
	          |)
	          """.trimMargin(), 0).await()
	      // Because key is the primary key, each key holds at most one value, and a plain insert
	      // with an existing key fails.
	      driver.execute(null, """
	          |CREATE TABLE setting (
	          |  key TEXT NOT NULL PRIMARY KEY,
	          |  value TEXT NOT NULL
	          |)
	          """.trimMargin(), 0).await()
	      // plan_id and training_day_id are nullable with no REFERENCES clause, so a training row
	      // can exist with no plan, and deleting a plan does not remove it.
	      driver.execute(null, """
	          |CREATE TABLE training (
	          |  id TEXT NOT NULL PRIMARY KEY,
	          |  kind TEXT NOT NULL,
	          |  plan_id TEXT,
	          |  training_day_id TEXT,
	          |  day_name TEXT NOT NULL,
	          |  status TEXT NOT NULL,
	          |  date TEXT NOT NULL,
	          |  started_at INTEGER NOT NULL,
	          |  ended_at INTEGER,
	          |  feeling TEXT NOT NULL,
	          |  version INTEGER NOT NULL
	          |)
	          """.trimMargin(), 0).await()
	      // name_snapshot and record_mode are copied into the row, so changing or deleting the
	      // exercise later leaves this record as it was.
	      driver.execute(null, """
	          |CREATE TABLE training_exercise (
	          |  id TEXT NOT NULL PRIMARY KEY,
	          |  training_id TEXT NOT NULL REFERENCES training (id) ON DELETE CASCADE,
	          |  position INTEGER NOT NULL,
	          |  exercise_id TEXT NOT NULL,
	          |  name_snapshot TEXT NOT NULL,
	          |  record_mode TEXT NOT NULL
	          |)
	          """.trimMargin(), 0).await()
	      // The target columns mirror plan_set, while the actual columns hold what was done;
	      // result is required and every actual value is nullable.
	      driver.execute(null, """
	          |CREATE TABLE training_set (
	          |  id TEXT NOT NULL PRIMARY KEY,
	          |  training_exercise_id TEXT NOT NULL REFERENCES training_exercise (id) ON DELETE CASCADE,
	          |  position INTEGER NOT NULL,
	          |  target_reps INTEGER,
	          |  target_weight_kg REAL,
	          |  target_duration_s INTEGER,
	          |  rest_s INTEGER NOT NULL,
	          |  result TEXT NOT NULL,
	          |  actual_reps INTEGER,
	          |  actual_weight_kg REAL,
	          |  actual_duration_s INTEGER
	          |)
	          """.trimMargin(), 0).await()
	      // Indexes are created only after every table exists, since each CREATE INDEX fails if
	      // its table is missing.
	      driver.execute(null, "CREATE INDEX weight_record_measured ON weight_record (measured_at)", 0).await()
	      // The composite key allows messages for one conversation to be looked up and returned in
	      // created_at order without a separate sort.
	      driver.execute(null, "CREATE INDEX message_conversation ON message (conversation_id, created_at)", 0).await()
	      driver.execute(null, "CREATE INDEX message_part_message ON message_part (message_id)", 0).await()
	      driver.execute(null, "CREATE INDEX attachment_message ON attachment (message_id)", 0).await()
	      driver.execute(null, "CREATE INDEX frame_attachment ON frame (attachment_id)", 0).await()
	      driver.execute(null, "CREATE INDEX record_change_message ON record_change (message_id)", 0).await()
	      driver.execute(null, "CREATE INDEX exercise_name_exercise ON exercise_name (exercise_id)", 0).await()
	      // A second index on exercise_name, separate from the exercise_id one, so searches by
	      // normalized text do not scan the whole table.
	      driver.execute(null, "CREATE INDEX exercise_name_normalized ON exercise_name (normalized)", 0).await()
	      driver.execute(null, "CREATE INDEX exercise_step_exercise ON exercise_step (exercise_id)", 0).await()
	      driver.execute(null, "CREATE INDEX training_day_plan ON training_day (plan_id)", 0).await()
	      driver.execute(null, "CREATE INDEX plan_exercise_day ON plan_exercise (training_day_id)", 0).await()
	      // Indexing exercise_id lets SQLite find the plan rows that use a given exercise without
	      // scanning plan_exercise.
	      driver.execute(null, "CREATE INDEX plan_exercise_exercise ON plan_exercise (exercise_id)", 0).await()
	      driver.execute(null, "CREATE INDEX plan_set_exercise ON plan_set (plan_exercise_id)", 0).await()
	      // date is TEXT, so the index keeps dates in string order.
	      driver.execute(null, "CREATE INDEX training_date ON training (date)", 0).await()
	      driver.execute(null, "CREATE INDEX training_plan ON training (plan_id)", 0).await()
	      driver.execute(null, "CREATE INDEX training_exercise_training ON training_exercise (training_id)", 0).await()
	      driver.execute(null, "CREATE INDEX training_set_exercise ON training_set (training_exercise_id)", 0).await()
	    }

    override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.AsyncValue<Unit> = QueryResult.AsyncValue {
    }
  }
}
