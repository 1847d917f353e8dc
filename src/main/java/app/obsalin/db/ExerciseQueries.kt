/*
 * Reads and writes the exercise, exercise_name and exercise_step tables through a SQLDelight
 * SqlDriver. Read methods return Query objects that run their SQL only when executed, mapping each
 * cursor row through a caller-supplied mapper or into Exercise, Exercise_name or Exercise_step.
 * Parameterized reads use private inner Query subclasses that bind the argument and listen on
 * their table. Suspending writes execute one statement, await the affected-row count, then call
 * notifyQueries with the tables they touched, so listening queries re-run.
 */
package app.obsalin.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.SuspendingTransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class ExerciseQueries(
  driver: SqlDriver,
) : SuspendingTransacterImpl(driver) {
  /**
   * Columns are read by index in SELECT order, 0 through 7. Every column except dataset_id (index
   * 2) is forced with !!, so a NULL in any other column throws NullPointerException during
   * mapping.
   */
  public fun <T : Any> exerciseById(id: String, mapper: (
    id: String,
    source: String,
    dataset_id: String?,
    body_part: String,
    equipment: String,
    target: String,
    record_mode: String,
    version: Long,
  ) -> T): Query<T> = ExerciseByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getLong(7)!!
    )
  }

  /**
   * Uses the Exercise constructor as the mapper, so each row becomes an Exercise.
   */
  public fun exerciseById(id: String): Query<Exercise> = exerciseById(id, ::Exercise)

  /**
   * Has no bound parameters, so it builds the base Query directly from an identifier, the table
   * list used for listener registration, labels and the SQL. With no ORDER BY, row order is
   * whatever SQLite returns.
   */
  public fun <T : Any> allExercises(mapper: (
    id: String,
    source: String,
    dataset_id: String?,
    body_part: String,
    equipment: String,
    target: String,
    record_mode: String,
    version: Long,
  ) -> T): Query<T> = Query(472_717_560, arrayOf("exercise"), driver, "Exercise.sq",
      "allExercises",
      "SELECT exercise.id, exercise.source, exercise.dataset_id, exercise.body_part, exercise.equipment, exercise.target, exercise.record_mode, exercise.version FROM exercise") {
      // These indexes must stay in step with the SELECT column list above; reordering one without
      // the other maps the wrong values.
      cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getLong(7)!!
    )
  }

  public fun allExercises(): Query<Exercise> = allExercises(::Exercise)

  /**
   * is_alias arrives as a Long because SQLite stores it as an integer, not as a Boolean.
   */
  public fun <T : Any> allNames(mapper: (
    exercise_id: String,
    lang: String,
    text: String,
    is_alias: Long,
    normalized: String,
  ) -> T): Query<T> = Query(1_237_445_925, arrayOf("exercise_name"), driver, "Exercise.sq",
      "allNames",
      "SELECT exercise_name.exercise_id, exercise_name.lang, exercise_name.text, exercise_name.is_alias, exercise_name.normalized FROM exercise_name") {
      cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4)!!
    )
  }

  public fun allNames(): Query<Exercise_name> = allNames(::Exercise_name)

  /**
   * The backing query listens only on exercise_name, so changes to exercise alone do not re-run
   * it.
   */
  public fun <T : Any> namesOf(exercise_id: String, mapper: (
    exercise_id: String,
    lang: String,
    text: String,
    is_alias: Long,
    normalized: String,
  ) -> T): Query<T> = NamesOfQuery(exercise_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4)!!
    )
  }

  public fun namesOf(exercise_id: String): Query<Exercise_name> = namesOf(exercise_id, ::Exercise_name)

  /**
   * Rows come back sorted by lang, then position, as fixed by StepsOfQuery's SQL.
   */
  public fun <T : Any> stepsOf(exercise_id: String, mapper: (
    exercise_id: String,
    lang: String,
    position: Long,
    text: String,
  ) -> T): Query<T> = StepsOfQuery(exercise_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)!!
    )
  }

  public fun stepsOf(exercise_id: String): Query<Exercise_step> = stepsOf(exercise_id, ::Exercise_step)

  /**
   * Returns only ids. DISTINCT means an exercise with several names sharing one normalized text
   * appears once. The result is empty when nothing matches.
   */
  public fun exerciseIdsByNormalized(normalized: String): Query<String> = ExerciseIdsByNormalizedQuery(normalized) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Yields a single row whose count is 0 when no builtin exercise exists. It listens on exercise,
   * so insertExercise and deleteExercise refresh it.
   */
  public fun countBuiltin(): Query<Long> = Query(1_782_507_538, arrayOf("exercise"), driver,
      "Exercise.sq", "countBuiltin",
      "SELECT count(*) FROM exercise WHERE source = 'builtin'") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * INSERT OR REPLACE deletes and rewrites a row whose key conflicts instead of failing. The
   * return value is the row count reported by the driver.
   */
  public suspend fun insertExercise(
    id: String,
    source: String,
    dataset_id: String?,
    body_part: String,
    equipment: String,
    target: String,
    record_mode: String,
    version: Long,
  ): Long {
    val result = driver.execute(-2_023_338_961,
        """
        |INSERT OR REPLACE INTO exercise (id, source, dataset_id, body_part, equipment, target, record_mode, version)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 8) {
          // Indexes increase in the same order as the column list. dataset_id may be null and is
          // bound as SQL NULL.
          var parameterIndex = 0
          bindString(parameterIndex++, id)
          bindString(parameterIndex++, source)
          bindString(parameterIndex++, dataset_id)
          bindString(parameterIndex++, body_part)
          bindString(parameterIndex++, equipment)
          bindString(parameterIndex++, target)
          bindString(parameterIndex++, record_mode)
          bindLong(parameterIndex++, version)
        }.await()
    // Runs only after the statement has finished. Emitting "exercise" reaches exerciseById,
    // allExercises and countBuiltin listeners.
    notifyQueries(-2_023_338_961) { emit ->
      emit("exercise")
    }
    return result
  }

  /**
   * This is a plain INSERT with no conflict clause, so unlike insertExercise a constraint conflict
   * makes the statement fail rather than replace the row.
   */
  public suspend fun insertName(
    exercise_id: String,
    lang: String,
    text: String,
    is_alias: Long,
    normalized: String,
  ): Long {
    val result = driver.execute(1_627_490_402,
        """INSERT INTO exercise_name (exercise_id, lang, text, is_alias, normalized) VALUES (?, ?, ?, ?, ?)""",
        5) {
          var parameterIndex = 0
          bindString(parameterIndex++, exercise_id)
          bindString(parameterIndex++, lang)
          bindString(parameterIndex++, text)
          bindLong(parameterIndex++, is_alias)
          bindString(parameterIndex++, normalized)
        }.await()
    // Reaches listeners of allNames, namesOf and exerciseIdsByNormalized.
    notifyQueries(1_627_490_402) { emit ->
      emit("exercise_name")
    }
    return result
  }

  /**
   * position is stored exactly as given, and stepsOf sorts by it. Callers that pass 0, 1, 2 for
   * one language get the steps back in that order.
   */
  public suspend fun insertStep(
    exercise_id: String,
    lang: String,
    position: Long,
    text: String,
  ): Long {
    val result = driver.execute(1_627_657_379,
        """INSERT INTO exercise_step (exercise_id, lang, position, text) VALUES (?, ?, ?, ?)""",
        4) {
          var parameterIndex = 0
          bindString(parameterIndex++, exercise_id)
          bindString(parameterIndex++, lang)
          bindLong(parameterIndex++, position)
          bindString(parameterIndex++, text)
        }.await()
    notifyQueries(1_627_657_379) { emit ->
      emit("exercise_step")
    }
    return result
  }

  /**
   * Removes every name row of the exercise. It returns the number deleted, which is 0 when there
   * were none.
   */
  public suspend fun deleteNamesOf(exercise_id: String): Long {
    val result = driver.execute(-1_012_390_186,
        """DELETE FROM exercise_name WHERE exercise_id = ?""", 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, exercise_id)
    }.await()
    notifyQueries(-1_012_390_186) { emit ->
      emit("exercise_name")
    }
    return result
  }

  /**
   * Removes every step row of the exercise and returns how many were deleted.
   */
  public suspend fun deleteStepsOf(exercise_id: String): Long {
    val result = driver.execute(-332_945_675,
        """DELETE FROM exercise_step WHERE exercise_id = ?""", 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, exercise_id)
    }.await()
    notifyQueries(-332_945_675) { emit ->
      emit("exercise_step")
    }
    return result
  }

  /**
   * The SQL deletes only the exercise row, yet the notification names all three tables, so name
   * and step queries re-run as well.
   */
  public suspend fun deleteExercise(id: String): Long {
    val result = driver.execute(-1_104_478_943, """DELETE FROM exercise WHERE id = ?""", 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, id)
    }.await()
    notifyQueries(-1_104_478_943) { emit ->
      emit("exercise")
      emit("exercise_name")
      emit("exercise_step")
    }
    return result
  }

  /**
   * The work runs when the returned AsyncValue is awaited. Both deletes share one transaction, so
   * they commit or roll back together. A null identifier leaves the statements uncached. The
   * result is the last expression in the block, the step-delete count: deleting 10 names and 4
   * steps yields 4.
   */
  public suspend fun deleteBuiltinTexts(): QueryResult.AsyncValue<Long> = QueryResult.AsyncValue {
    val result = transactionWithResult {
      driver.execute(null,
          """DELETE FROM exercise_name WHERE exercise_id IN (SELECT id FROM exercise WHERE source = 'builtin')""",
          0).await()
      driver.execute(null,
          """DELETE FROM exercise_step WHERE exercise_id IN (SELECT id FROM exercise WHERE source = 'builtin')""",
          0).await()
    }
    // Sent after the transaction block returns. The exercise table is untouched here, so it is not
    // emitted.
    notifyQueries(-425_094_836) { emit ->
      emit("exercise_name")
      emit("exercise_step")
    }
    result
  }

  /**
   * Registers its listener under "exercise", the same name that exercise writes emit. The stored
   * id is re-bound on every execution.
   */
  private inner class ExerciseByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("exercise", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("exercise", listener = listener)
    }

    /**
     * Binds one parameter. A missing id produces an empty result, not an error.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-409_921_080,
        """SELECT exercise.id, exercise.source, exercise.dataset_id, exercise.body_part, exercise.equipment, exercise.target, exercise.record_mode, exercise.version FROM exercise WHERE id = ?""",
        mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, id)
    }

    override fun toString(): String = "Exercise.sq:exerciseById"
  }

  /**
   * Matches on exact equality with the normalized column, so callers must pass text normalized the
   * same way it was when stored through insertName.
   */
  private inner class ExerciseIdsByNormalizedQuery<out T : Any>(
    public val normalized: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("exercise_name", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("exercise_name", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1_435_487_696,
        """SELECT DISTINCT exercise_id FROM exercise_name WHERE normalized = ?""", mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, normalized)
    }

    override fun toString(): String = "Exercise.sq:exerciseIdsByNormalized"
  }

  /**
   * The SQL has no ORDER BY, so the order of name rows is not fixed.
   */
  private inner class NamesOfQuery<out T : Any>(
    public val exercise_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("exercise_name", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("exercise_name", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1_842_951_297,
        """SELECT exercise_name.exercise_id, exercise_name.lang, exercise_name.text, exercise_name.is_alias, exercise_name.normalized FROM exercise_name WHERE exercise_id = ?""",
        mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, exercise_id)
    }

    override fun toString(): String = "Exercise.sq:namesOf"
  }

  /**
   * Sorting by lang and then position turns stored rows (en,2), (de,1), (en,1) into (de,1),
   * (en,1), (en,2).
   */
  private inner class StepsOfQuery<out T : Any>(
    public val exercise_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("exercise_step", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("exercise_step", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_772_571_488,
        """SELECT exercise_step.exercise_id, exercise_step.lang, exercise_step.position, exercise_step.text FROM exercise_step WHERE exercise_id = ? ORDER BY lang, position""",
        mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, exercise_id)
    }

    override fun toString(): String = "Exercise.sq:stepsOf"
  }
}
