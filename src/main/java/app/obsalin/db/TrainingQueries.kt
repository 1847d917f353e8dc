/*
 * Reads and writes workout sessions in three tables, training, training_exercise and training_set,
 * through a SQLDelight SqlDriver. Each read method builds a Query whose lambda pulls columns from
 * the cursor by position and hands them to a caller's mapper. An overload of each read maps
 * straight to Training, Training_exercise or Training_set. Reads that take arguments use private
 * inner Query subclasses, each of which binds those arguments and listens on one table name. The
 * insert methods and deleteTraining each run one statement, await it, then call notifyQueries with
 * the tables they touched so that live queries listening on those names re-execute, while
 * deleteTrainingChildren runs its two deletes inside one transaction before notifying.
 */
package app.obsalin.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.SuspendingTransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Inherits transaction support and notifyQueries from SuspendingTransacterImpl; the inner query
 * classes use this same driver, so the listeners a query registers and the notifications a write
 * sends meet on one driver.
 */
public class TrainingQueries(
  driver: SqlDriver,
) : SuspendingTransacterImpl(driver) {
  /**
   * Looks up one training row by id. The lambda reads columns 0 to 10 in SELECT order; indexes 2,
   * 3 and 8 (plan_id, training_day_id, ended_at) may be null, and every other read uses !!, so a
   * NULL in any of those columns throws NullPointerException while mapping. Reordering the SELECT
   * without changing these indexes breaks the mapping.
   */
  public fun <T : Any> trainingById(id: String, mapper: (
    id: String,
    kind: String,
    plan_id: String?,
    training_day_id: String?,
    day_name: String,
    status: String,
    date: String,
    started_at: Long,
    ended_at: Long?,
    feeling: String,
    version: Long,
  ) -> T): Query<T> = TrainingByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8),
      cursor.getString(9)!!,
      cursor.getLong(10)!!
    )
  }

  /**
   * Uses the Training constructor as the mapper, so its eleven parameters must stay in the same
   * order and nullability as the columns.
   */
  public fun trainingById(id: String): Query<Training> = trainingById(id, ::Training)

  /**
   * Builds the Query inline rather than through a subclass because there is nothing to bind; it
   * listens on training. LIMIT 1 yields at most one row, and with no ORDER BY, which row comes
   * back when several have status 'in_progress' is not fixed by this query.
   */
  public fun <T : Any> inProgress(mapper: (
    id: String,
    kind: String,
    plan_id: String?,
    training_day_id: String?,
    day_name: String,
    status: String,
    date: String,
    started_at: Long,
    ended_at: Long?,
    feeling: String,
    version: Long,
  ) -> T): Query<T> = Query(1_375_843_698, arrayOf("training"), driver, "Training.sq",
      "inProgress",
      "SELECT training.id, training.kind, training.plan_id, training.training_day_id, training.day_name, training.status, training.date, training.started_at, training.ended_at, training.feeling, training.version FROM training WHERE status = 'in_progress' LIMIT 1")
      { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8),
      cursor.getString(9)!!,
      cursor.getLong(10)!!
    )
  }

  public fun inProgress(): Query<Training> = inProgress(::Training)

  /**
   * Lists every training newest first: by date descending, then started_at descending within a
   * date, then id descending so rows with equal date and start time still come out in a stable
   * order. Example: two rows on one date with started_at 500 and 900 come back as 900, then 500.
   */
  public fun <T : Any> allTrainings(mapper: (
    id: String,
    kind: String,
    plan_id: String?,
    training_day_id: String?,
    day_name: String,
    status: String,
    date: String,
    started_at: Long,
    ended_at: Long?,
    feeling: String,
    version: Long,
  ) -> T): Query<T> = Query(-1_267_485_384, arrayOf("training"), driver, "Training.sq",
      "allTrainings",
      "SELECT training.id, training.kind, training.plan_id, training.training_day_id, training.day_name, training.status, training.date, training.started_at, training.ended_at, training.feeling, training.version FROM training ORDER BY date DESC, started_at DESC, id DESC")
      { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8),
      cursor.getString(9)!!,
      cursor.getLong(10)!!
    )
  }

  public fun allTrainings(): Query<Training> = allTrainings(::Training)

  /**
   * Both bounds are inclusive, with date as the lower and date_ as the upper, compared as text
   * with >= and <=, so the range follows calendar order only if stored dates sort lexically.
   * Passing the bounds swapped gives an empty result. Rows come back in the same order as
   * allTrainings.
   */
  public fun <T : Any> trainingsBetween(
    date: String,
    date_: String,
    mapper: (
      id: String,
      kind: String,
      plan_id: String?,
      training_day_id: String?,
      day_name: String,
      status: String,
      date: String,
      started_at: Long,
      ended_at: Long?,
      feeling: String,
      version: Long,
    ) -> T,
  ): Query<T> = TrainingsBetweenQuery(date, date_) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8),
      cursor.getString(9)!!,
      cursor.getLong(10)!!
    )
  }

  public fun trainingsBetween(date: String, date_: String): Query<Training> = trainingsBetween(date,
      date_, ::Training)

  /**
   * Finds the most recent finished plan session: kind must be 'plan' and status anything but
   * 'in_progress', sorted like allTrainings and cut to one row. A null plan_id is allowed and
   * selects plan trainings whose plan_id is NULL.
   */
  public fun <T : Any> latestOfPlan(plan_id: String?, mapper: (
    id: String,
    kind: String,
    plan_id: String?,
    training_day_id: String?,
    day_name: String,
    status: String,
    date: String,
    started_at: Long,
    ended_at: Long?,
    feeling: String,
    version: Long,
  ) -> T): Query<T> = LatestOfPlanQuery(plan_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8),
      cursor.getString(9)!!,
      cursor.getLong(10)!!
    )
  }

  public fun latestOfPlan(plan_id: String?): Query<Training> = latestOfPlan(plan_id, ::Training)

  /**
   * count(*) always returns exactly one row, so the !! on column 0 cannot fail; a date with no
   * trainings yields 0.
   */
  public fun countOnDate(date: String): Query<Long> = CountOnDateQuery(date) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Returns the exercises of one training ordered by position; all six columns are read with !!,
   * so a NULL in any of them throws while mapping.
   */
  public fun <T : Any> exercisesOfTraining(training_id: String, mapper: (
    id: String,
    training_id: String,
    position: Long,
    exercise_id: String,
    name_snapshot: String,
    record_mode: String,
  ) -> T): Query<T> = ExercisesOfTrainingQuery(training_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!
    )
  }

  /**
   * Relies on Training_exercise taking its six constructor parameters in the same order as the
   * selected columns.
   */
  public fun exercisesOfTraining(training_id: String): Query<Training_exercise> =
      exercisesOfTraining(training_id, ::Training_exercise)

  /**
   * Returns the sets of one training exercise ordered by position. Targets and actuals (indexes 3
   * to 5 and 8 to 10) are nullable and read without !!, with the weights read through getDouble;
   * position, rest_s and result are required.
   */
  public fun <T : Any> setsOfTrainingExercise(training_exercise_id: String, mapper: (
    id: String,
    training_exercise_id: String,
    position: Long,
    target_reps: Long?,
    target_weight_kg: Double?,
    target_duration_s: Long?,
    rest_s: Long,
    result: String,
    actual_reps: Long?,
    actual_weight_kg: Double?,
    actual_duration_s: Long?,
  ) -> T): Query<T> = SetsOfTrainingExerciseQuery(training_exercise_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3),
      cursor.getDouble(4),
      cursor.getLong(5),
      cursor.getLong(6)!!,
      cursor.getString(7)!!,
      cursor.getLong(8),
      cursor.getDouble(9),
      cursor.getLong(10)
    )
  }

  public fun setsOfTrainingExercise(training_exercise_id: String): Query<Training_set> =
      setsOfTrainingExercise(training_exercise_id, ::Training_set)

  /**
   * Reads one set by id with the same column layout and nullability as setsOfTrainingExercise, so
   * the two lambdas must change together.
   */
  public fun <T : Any> setById(id: String, mapper: (
    id: String,
    training_exercise_id: String,
    position: Long,
    target_reps: Long?,
    target_weight_kg: Double?,
    target_duration_s: Long?,
    rest_s: Long,
    result: String,
    actual_reps: Long?,
    actual_weight_kg: Double?,
    actual_duration_s: Long?,
  ) -> T): Query<T> = SetByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3),
      cursor.getDouble(4),
      cursor.getLong(5),
      cursor.getLong(6)!!,
      cursor.getString(7)!!,
      cursor.getLong(8),
      cursor.getDouble(9),
      cursor.getLong(10)
    )
  }

  public fun setById(id: String): Query<Training_set> = setById(id, ::Training_set)

  /**
   * Reads one training_exercise row by id, with the same six-column layout as exercisesOfTraining.
   */
  public fun <T : Any> trainingExerciseById(id: String, mapper: (
    id: String,
    training_id: String,
    position: Long,
    exercise_id: String,
    name_snapshot: String,
    record_mode: String,
  ) -> T): Query<T> = TrainingExerciseByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!
    )
  }

  public fun trainingExerciseById(id: String): Query<Training_exercise> = trainingExerciseById(id,
      ::Training_exercise)

  /**
   * Inserts a training or, through INSERT OR REPLACE, overwrites the row that conflicts on a
   * unique key such as the primary key, so saving the same id twice updates it instead of failing.
   * Returns the row count reported by the driver.
   */
  public suspend fun insertTraining(
    id: String?,
    kind: String,
    plan_id: String?,
    training_day_id: String?,
    day_name: String,
    status: String,
    date: String,
    started_at: Long,
    ended_at: Long?,
    feeling: String,
    version: Long,
  ): Long {
    val result = driver.execute(-1_398_448_717, """
        |INSERT OR REPLACE INTO training (id, kind, plan_id, training_day_id, day_name, status, date, started_at, ended_at, feeling, version)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 11) {
          // Parameters are bound in column order with a running index from 0, so a new column
          // needs its binding at the matching position; the nullable bindString and bindLong calls
          // store NULL for absent plan_id, training_day_id or ended_at.
          var parameterIndex = 0
          bindString(parameterIndex++, id)
          bindString(parameterIndex++, kind)
          bindString(parameterIndex++, plan_id)
          bindString(parameterIndex++, training_day_id)
          bindString(parameterIndex++, day_name)
          bindString(parameterIndex++, status)
          bindString(parameterIndex++, date)
          bindLong(parameterIndex++, started_at)
          bindLong(parameterIndex++, ended_at)
          bindString(parameterIndex++, feeling)
          bindLong(parameterIndex++, version)
        }.await()
    // Notifies only after await returns, so listeners on training re-run after the write has
    // finished rather than before it.
    notifyQueries(-1_398_448_717, {emit -> emit("training")})
    return result
  }

  /**
   * Same replace-on-conflict insert for one exercise of a training; it returns the driver's row
   * count and notifies listeners on training_exercise.
   */
  public suspend fun insertTrainingExercise(
    id: String?,
    training_id: String?,
    position: Long,
    exercise_id: String?,
    name_snapshot: String,
    record_mode: String,
  ): Long {
    val result = driver.execute(1_044_209_835, """
        |INSERT OR REPLACE INTO training_exercise (id, training_id, position, exercise_id, name_snapshot, record_mode) VALUES (?, ?, ?, ?, ?, ?)
        """.trimMargin(), 6) {
          var parameterIndex = 0
          bindString(parameterIndex++, id)
          bindString(parameterIndex++, training_id)
          bindLong(parameterIndex++, position)
          bindString(parameterIndex++, exercise_id)
          bindString(parameterIndex++, name_snapshot)
          bindString(parameterIndex++, record_mode)
        }.await()
    notifyQueries(1_044_209_835, {emit -> emit("training_exercise")})
    return result
  }

  /**
   * Inserts or replaces one set; the local below is named result_ because the parameter result,
   * the set's outcome text, already takes that name.
   */
  public suspend fun insertTrainingSet(
    id: String?,
    training_exercise_id: String?,
    position: Long,
    target_reps: Long?,
    target_weight_kg: Double?,
    target_duration_s: Long?,
    rest_s: Long,
    result: String,
    actual_reps: Long?,
    actual_weight_kg: Double?,
    actual_duration_s: Long?,
  ): Long {
    val result_ = driver.execute(-2_873_937, """
        |INSERT OR REPLACE INTO training_set (id, training_exercise_id, position, target_reps, target_weight_kg, target_duration_s, rest_s, result, actual_reps, actual_weight_kg, actual_duration_s)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 11) {
          // bindDouble carries the two weight columns and bindLong the reps and durations; each
          // nullable target and actual binds NULL when absent.
          var parameterIndex = 0
          bindString(parameterIndex++, id)
          bindString(parameterIndex++, training_exercise_id)
          bindLong(parameterIndex++, position)
          bindLong(parameterIndex++, target_reps)
          bindDouble(parameterIndex++, target_weight_kg)
          bindLong(parameterIndex++, target_duration_s)
          bindLong(parameterIndex++, rest_s)
          bindString(parameterIndex++, result)
          bindLong(parameterIndex++, actual_reps)
          bindDouble(parameterIndex++, actual_weight_kg)
          bindLong(parameterIndex++, actual_duration_s)
        }.await()
    notifyQueries(-2_873_937, {emit -> emit("training_set")})
    return result_
  }

  /**
   * Deletes one training by id and notifies listeners on training and training_exercise; the
   * statement itself names only the training table.
   */
  public suspend fun deleteTraining(id: String?): Long {
    val result = driver.execute(-479_588_699, """DELETE FROM training WHERE id = ?""", 1) {
          bindString(0, id)
        }.await()
    notifyQueries(-479_588_699, {emit ->
      emit("training")
      emit("training_exercise")
    })
    return result
  }

  /**
   * Removes every set and exercise of a training in one transaction and returns an AsyncValue that
   * does the work when awaited. The block's value is the last statement's result, the number of
   * training_exercise rows deleted, not the number of sets.
   */
  public suspend fun deleteTrainingChildren(trainingId: String?): QueryResult.AsyncValue<Long> =
      QueryResult.AsyncValue {
    val result = transactionWithResult {
      // Sets go first because their subquery reaches them through training_exercise rows; deleting
      // the exercises first would leave the subquery empty and the sets behind. Example: a
      // training with two exercises of three sets each loses six set rows here and then two
      // exercise rows in the next statement.
      driver.execute(null,
          """DELETE FROM training_set WHERE training_exercise_id IN (SELECT id FROM training_exercise WHERE training_id = ?)""",
          1) {
        bindString(0, trainingId)
      }.await()
      driver.execute(null, """DELETE FROM training_exercise WHERE training_id = ?""", 1) {
        bindString(0, trainingId)
      }.await()
    }
    // Runs after the transaction block has returned, so listeners on training_exercise and
    // training_set re-run against the state after both deletes.
    notifyQueries(-1_906_549_820, {emit ->
      emit("training_exercise")
      emit("training_set")
    })
    result
  }

  /**
   * Backs trainingById: it holds the id, listens on the training table so that it re-runs when a
   * write notifies training, and binds the id as its one parameter when executed.
   */
  private inner class TrainingByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("training", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("training", listener = listener)
    }

    /**
     * The mapper here is the cursor-to-QueryResult function that Query supplies when results are
     * requested, not the row mapper given to the constructor.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(2_117_440_204,
        """SELECT training.id, training.kind, training.plan_id, training.training_day_id, training.day_name, training.status, training.date, training.started_at, training.ended_at, training.feeling, training.version FROM training WHERE id = ?""",
        mapper, 1) {
      bindString(0, id)
    }

    /**
     * Gives the source file and query label, which is what appears when the query is printed or
     * logged.
     */
    override fun toString(): String = "Training.sq:trainingById"
  }

  /**
   * Backs trainingsBetween; the lower bound binds to parameter 0 and the upper to parameter 1,
   * matching the >= and <= in the SQL.
   */
  private inner class TrainingsBetweenQuery<out T : Any>(
    public val date: String,
    public val date_: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("training", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("training", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(635_105_775,
        """SELECT training.id, training.kind, training.plan_id, training.training_day_id, training.day_name, training.status, training.date, training.started_at, training.ended_at, training.feeling, training.version FROM training WHERE date >= ? AND date <= ? ORDER BY date DESC, started_at DESC, id DESC""",
        mapper, 2) {
      bindString(0, date)
      bindString(1, date_)
    }

    override fun toString(): String = "Training.sq:trainingsBetween"
  }

  private inner class LatestOfPlanQuery<out T : Any>(
    public val plan_id: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("training", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("training", listener = listener)
    }

    /**
     * Chooses between IS and = while building the SQL, because plan_id = NULL is never true in SQL
     * while plan_id IS NULL matches NULL rows; since the text varies, null is passed instead of a
     * fixed statement identifier. Example: a null plan_id gives WHERE plan_id IS ? with NULL
     * bound.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """SELECT training.id, training.kind, training.plan_id, training.training_day_id, training.day_name, training.status, training.date, training.started_at, training.ended_at, training.feeling, training.version FROM training WHERE plan_id ${ if (plan_id == null) "IS" else "=" } ? AND kind = 'plan' AND status != 'in_progress' ORDER BY date DESC, started_at DESC, id DESC LIMIT 1""",
        mapper, 1) {
      // Binds NULL when plan_id is null, which pairs with the IS form chosen above.
      bindString(0, plan_id)
    }

    override fun toString(): String = "Training.sq:latestOfPlan"
  }

  /**
   * Backs countOnDate and listens on training, so the count re-runs after a training insert or
   * deleteTraining.
   */
  private inner class CountOnDateQuery<out T : Any>(
    public val date: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("training", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("training", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(314_886_428, """SELECT count(*) FROM training WHERE date = ?""",
        mapper, 1) {
      bindString(0, date)
    }

    override fun toString(): String = "Training.sq:countOnDate"
  }

  /**
   * Backs exercisesOfTraining and listens on training_exercise, which insertTrainingExercise,
   * deleteTraining and deleteTrainingChildren all notify.
   */
  private inner class ExercisesOfTrainingQuery<out T : Any>(
    public val training_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("training_exercise", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("training_exercise", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_365_824_308,
        """SELECT training_exercise.id, training_exercise.training_id, training_exercise.position, training_exercise.exercise_id, training_exercise.name_snapshot, training_exercise.record_mode FROM training_exercise WHERE training_id = ? ORDER BY position""",
        mapper, 1) {
      bindString(0, training_id)
    }

    override fun toString(): String = "Training.sq:exercisesOfTraining"
  }

  /**
   * Backs setsOfTrainingExercise and listens on training_set, which insertTrainingSet and
   * deleteTrainingChildren notify; deleteTraining does not emit training_set.
   */
  private inner class SetsOfTrainingExerciseQuery<out T : Any>(
    public val training_exercise_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("training_set", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("training_set", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-338_875_910,
        """SELECT training_set.id, training_set.training_exercise_id, training_set.position, training_set.target_reps, training_set.target_weight_kg, training_set.target_duration_s, training_set.rest_s, training_set.result, training_set.actual_reps, training_set.actual_weight_kg, training_set.actual_duration_s FROM training_set WHERE training_exercise_id = ? ORDER BY position""",
        mapper, 1) {
      bindString(0, training_exercise_id)
    }

    override fun toString(): String = "Training.sq:setsOfTrainingExercise"
  }

  /**
   * Backs setById and listens on training_set, the same table as the list query for sets.
   */
  private inner class SetByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("training_set", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("training_set", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(25_719_892,
        """SELECT training_set.id, training_set.training_exercise_id, training_set.position, training_set.target_reps, training_set.target_weight_kg, training_set.target_duration_s, training_set.rest_s, training_set.result, training_set.actual_reps, training_set.actual_weight_kg, training_set.actual_duration_s FROM training_set WHERE id = ?""",
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "Training.sq:setById"
  }

  /**
   * Backs trainingExerciseById and listens on training_exercise, like exercisesOfTraining.
   */
  private inner class TrainingExerciseByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("training_exercise", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("training_exercise", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_519_271_228,
        """SELECT training_exercise.id, training_exercise.training_id, training_exercise.position, training_exercise.exercise_id, training_exercise.name_snapshot, training_exercise.record_mode FROM training_exercise WHERE id = ?""",
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "Training.sq:trainingExerciseById"
  }
}
