/*
 * Database entry point: an interface bundling seven query objects under a suspending transacter,
 * whose companion builds instances, exposes an async schema and lists table names.
 */
package app.obsalin.db

import app.cash.sqldelight.SuspendingTransacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import app.obsalin.db.core.newInstance
import app.obsalin.db.core.schema

public interface FitnessDb : SuspendingTransacter {
  public val bodyQueries: BodyQueries

  public val chatQueries: ChatQueries

  public val exerciseQueries: ExerciseQueries

  public val miscQueries: MiscQueries

  public val planQueries: PlanQueries

  public val settingQueries: SettingQueries

  public val trainingQueries: TrainingQueries

  public companion object {
    /**
     * Lets callers write FitnessDb(driver), handing construction to newInstance on the KClass.
     */
    public operator fun invoke(driver: SqlDriver): FitnessDb =
        FitnessDb::class.newInstance(driver)

    /**
     * A getter with no backing field, so schema is looked up again on each read.
     */
    public val Schema: SqlSchema<QueryResult.AsyncValue<Unit>>
      get() = FitnessDb::class.schema
    /**
     * Builds a new list of 24 alphabetically ordered table names on each call.
     */
    public fun allTableNames(): List<String> = listOf(
        "attachment", "conversation", "custom_model", "exercise",
        "exercise_name", "exercise_step", "frame", "generation_job", "memory", "message", "message_part",
        "plan", "plan_exercise", "plan_set", "preset_prompt", "profile", "provider", "record_change",
        "setting", "training", "training_day", "training_exercise", "training_set", "weight_record")

  }
}
