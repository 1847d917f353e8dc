/*
 * Reads and writes a four-level plan hierarchy (plan, training_day, plan_exercise, plan_set)
 * through a SQLDelight SqlDriver. Each read returns a Query whose mapper takes columns from the
 * cursor by position and passes them either to a lambda the caller supplies or to a row class
 * constructor. The private inner Query classes bind the single parameter and register listeners on
 * the table they read. Each write runs one statement, awaits it, and then calls notifyQueries with
 * the names of the tables it touched, so live queries listening on those names re-run.
 * deletePlanChildren clears the lower three levels in one transaction and leaves the plan row.
 */
package app.obsalin.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.SuspendingTransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * Inherits transaction support from SuspendingTransacterImpl, which deletePlanChildren uses
 * through transactionWithResult; every query and statement below runs on the driver passed in
 * here.
 */
class PlanQueries(
  driver: SqlDriver,
) : SuspendingTransacterImpl(driver) {
  /**
   * Column indexes 0 to 8 follow the SELECT list in PlanByIdQuery. Every column except
   * activated_at and ended_at is non-null asserted, so a NULL in any other column throws during
   * mapping instead of reaching the mapper.
   */
  public fun <T : Any> planById(id: String, mapper: (
    id: String,
    name: String,
    status: String,
    weekly_target: Long,
    assumptions: String,
    created_at: Long,
    activated_at: Long?,
    ended_at: Long?,
    version: Long,
  ) -> T): Query<T> = PlanByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6),
      cursor.getLong(7),
      cursor.getLong(8)!!
    )
  }

  /**
   * Maps each row straight into Plan, so Plan's constructor parameters must keep the order of the
   * mapper lambda above.
   */
  public fun planById(id: String): Query<Plan> = planById(id, ::Plan)

  /**
   * Uses the same nine-column mapping as planById, and rows come back newest first (see
   * PlansByStatusQuery). A status that no row has yields an empty result, not an error.
   */
  public fun <T : Any> plansByStatus(status: String, mapper: (
    id: String,
    name: String,
    status: String,
    weekly_target: Long,
    assumptions: String,
    created_at: Long,
    activated_at: Long?,
    ended_at: Long?,
    version: Long,
  ) -> T): Query<T> = PlansByStatusQuery(status) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6),
      cursor.getLong(7),
      cursor.getLong(8)!!
    )
  }

  public fun plansByStatus(status: String): Query<Plan> = plansByStatus(status, ::Plan)

  /**
   * Built with the Query factory rather than a private inner class because there is no parameter
   * to bind; the array names "plan" as the only table whose notifications refresh it. Ordering by
   * created_at and then by id fixes the order of ties: two plans both created at 100 with ids "a"
   * and "b" come out "b" first, then "a".
   */
  public fun <T : Any> allPlans(mapper: (
    id: String,
    name: String,
    status: String,
    weekly_target: Long,
    assumptions: String,
    created_at: Long,
    activated_at: Long?,
    ended_at: Long?,
    version: Long,
  ) -> T): Query<T> = Query(853476376, arrayOf("plan"), driver, "Plan.sq", "allPlans",
      """SELECT plan.id, plan.name, plan.status, plan.weekly_target, plan.assumptions, plan.created_at, plan.activated_at, plan.ended_at, plan.version FROM plan ORDER BY created_at DESC, id DESC""") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6),
      cursor.getLong(7),
      cursor.getLong(8)!!
    )
  }

  public fun allPlans(): Query<Plan> = allPlans(::Plan)

  /**
   * Days come back in ascending position order; the third column is read as a Long and the other
   * three as non-null strings.
   */
  public fun <T : Any> daysOfPlan(plan_id: String, mapper: (
    id: String,
    plan_id: String,
    position: Long,
    name: String,
  ) -> T): Query<T> = DaysOfPlanQuery(plan_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)!!
    )
  }

  public fun daysOfPlan(plan_id: String): Query<Training_day> = daysOfPlan(plan_id, ::Training_day)

  /**
   * Fetches one training_day by its own id, mapped the same way as daysOfPlan; it also listens on
   * "training_day", so insertDay, deletePlan and deletePlanChildren re-run it.
   */
  public fun <T : Any> dayById(id: String, mapper: (
    id: String,
    plan_id: String,
    position: Long,
    name: String,
  ) -> T): Query<T> = DayByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)!!
    )
  }

  public fun dayById(id: String): Query<Training_day> = dayById(id, ::Training_day)

  /**
   * Listens only on "plan_exercise", so insertPlanExercise and deletePlanChildren refresh it,
   * while deletePlan does not.
   */
  public fun <T : Any> exercisesOfDay(training_day_id: String, mapper: (
    id: String,
    training_day_id: String,
    position: Long,
    exercise_id: String,
    note: String,
  ) -> T): Query<T> = ExercisesOfDayQuery(training_day_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!
    )
  }

  public fun exercisesOfDay(training_day_id: String): Query<Plan_exercise> =
      exercisesOfDay(training_day_id, ::Plan_exercise)

  /**
   * target_reps, target_weight_kg and target_duration_s may each be NULL and pass through as null,
   * while rest_s is asserted non-null. Weight is read with getDouble and the other numbers with
   * getLong.
   */
  public fun <T : Any> setsOfPlanExercise(plan_exercise_id: String, mapper: (
    id: String,
    plan_exercise_id: String,
    position: Long,
    target_reps: Long?,
    target_weight_kg: Double?,
    target_duration_s: Long?,
    rest_s: Long,
  ) -> T): Query<T> = SetsOfPlanExerciseQuery(plan_exercise_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3),
      cursor.getDouble(4),
      cursor.getLong(5),
      cursor.getLong(6)!!
    )
  }

  public fun setsOfPlanExercise(plan_exercise_id: String): Query<Plan_set> =
      setsOfPlanExercise(plan_exercise_id, ::Plan_set)

  /**
   * How many plan_exercise rows reference this exercise.
   */
  public fun countPlansUsingExercise(exercise_id: String): Query<Long> = CountPlansUsingExerciseQuery(exercise_id) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Because the statement is INSERT OR REPLACE, a conflicting row is replaced instead of making
   * the insert fail, so one call both creates and overwrites a plan. version is stored exactly as
   * passed, unlike setPlanStatus, which increments it.
   */
  public suspend fun insertPlan(
    id: String,
    name: String,
    status: String,
    weekly_target: Long,
    assumptions: String,
    created_at: Long,
    activated_at: Long?,
    ended_at: Long?,
    version: Long,
  ): Long {
    // The trailing 9 is the number of bound parameters and must equal the count of placeholders
    // and of bind calls below.
    val result = driver.execute(-79102831, """
        |INSERT OR REPLACE INTO plan (id, name, status, weekly_target, assumptions, created_at, activated_at, ended_at, version)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 9) {
          // Indexes start at 0 and advance once per bind, so the bind order must match the column
          // list; reordering a line would put values into the wrong columns. bindLong with a null
          // activated_at or ended_at stores SQL NULL.
          var parameterIndex = 0
          bindString(parameterIndex++, id)
          bindString(parameterIndex++, name)
          bindString(parameterIndex++, status)
          bindLong(parameterIndex++, weekly_target)
          bindString(parameterIndex++, assumptions)
          bindLong(parameterIndex++, created_at)
          bindLong(parameterIndex++, activated_at)
          bindLong(parameterIndex++, ended_at)
          bindLong(parameterIndex++, version)
        }.await()
    // Emits only "plan", so listeners on training_day and the lower tables are not told about this
    // write.
    notifyQueries(-79102831) { emit ->
      emit("plan")
    }
    // Returns the Long the driver reports for the statement once it has been awaited.
    return result
  }

  /**
   * Follows the same upsert pattern as insertPlan for one day. position is stored as given, and
   * daysOfPlan sorts only by it, so two days with equal position have no defined order between
   * them.
   */
  public suspend fun insertDay(
    id: String,
    plan_id: String,
    position: Long,
    name: String,
  ): Long {
    val result = driver.execute(828720436, """
        |INSERT OR REPLACE INTO training_day (id, plan_id, position, name) VALUES (?, ?, ?, ?)
        """.trimMargin(), 4) {
          var parameterIndex = 0
          bindString(parameterIndex++, id)
          bindString(parameterIndex++, plan_id)
          bindLong(parameterIndex++, position)
          bindString(parameterIndex++, name)
        }.await()
    notifyQueries(828720436) { emit ->
      emit("training_day")
    }
    return result
  }

  /**
   * Upserts one exercise slot of a day. exercise_id is the column countPlansUsingExercise counts,
   * and emitting "plan_exercise" re-runs that count.
   */
  public suspend fun insertPlanExercise(
    id: String,
    training_day_id: String,
    position: Long,
    exercise_id: String,
    note: String,
  ): Long {
    val result = driver.execute(163266953, """
        |INSERT OR REPLACE INTO plan_exercise (id, training_day_id, position, exercise_id, note) VALUES (?, ?, ?, ?, ?)
        """.trimMargin(), 5) {
          var parameterIndex = 0
          bindString(parameterIndex++, id)
          bindString(parameterIndex++, training_day_id)
          bindLong(parameterIndex++, position)
          bindString(parameterIndex++, exercise_id)
          bindString(parameterIndex++, note)
        }.await()
    notifyQueries(163266953) { emit ->
      emit("plan_exercise")
    }
    return result
  }

  /**
   * The three target values are bound as nullable, so a null stores NULL, which matches the
   * nullable reads in setsOfPlanExercise.
   */
  public suspend fun insertPlanSet(
    id: String,
    plan_exercise_id: String,
    position: Long,
    target_reps: Long?,
    target_weight_kg: Double?,
    target_duration_s: Long?,
    rest_s: Long,
  ): Long {
    val result = driver.execute(1384690193, """
        |INSERT OR REPLACE INTO plan_set (id, plan_exercise_id, position, target_reps, target_weight_kg, target_duration_s, rest_s)
        |VALUES (?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 7) {
          var parameterIndex = 0
          bindString(parameterIndex++, id)
          bindString(parameterIndex++, plan_exercise_id)
          bindLong(parameterIndex++, position)
          bindLong(parameterIndex++, target_reps)
          bindDouble(parameterIndex++, target_weight_kg)
          bindLong(parameterIndex++, target_duration_s)
          bindLong(parameterIndex++, rest_s)
        }.await()
    notifyQueries(1384690193) { emit ->
      emit("plan_set")
    }
    return result
  }

  /**
   * Deletes only the plan row; the rows under it are removed by deletePlanChildren, which is a
   * separate call. If no row has this id, nothing is deleted.
   */
  public suspend fun deletePlan(id: String): Long {
    val result = driver.execute(719320707, """DELETE FROM plan WHERE id = ?""", 1) {
          var parameterIndex = 0
          bindString(parameterIndex++, id)
        }.await()
    notifyQueries(719320707) { emit ->
      emit("plan")
      // Notifies training_day listeners as well as plan listeners, so daysOfPlan and dayById
      // queries re-run after this call.
      emit("training_day")
    }
    return result
  }

  /**
   * Parameters come in placeholder order, with id last for the WHERE clause. Each call raises
   * version by one in SQL, so a plan at version 3 becomes 4 whatever values are passed.
   * activated_at and ended_at are always overwritten, so passing null clears them.
   */
  public suspend fun setPlanStatus(
    status: String,
    activated_at: Long?,
    ended_at: Long?,
    id: String,
  ): Long {
    val result = driver.execute(-1018315506, """
        |UPDATE plan SET status = ?, activated_at = ?, ended_at = ?, version = version + 1 WHERE id = ?
        """.trimMargin(), 4) {
          var parameterIndex = 0
          bindString(parameterIndex++, status)
          bindLong(parameterIndex++, activated_at)
          bindLong(parameterIndex++, ended_at)
          bindString(parameterIndex++, id)
        }.await()
    // Notifies only "plan"; day, exercise and set queries are not re-run.
    notifyQueries(-1018315506) { emit ->
      emit("plan")
    }
    return result
  }

  /**
   * Full children wipe (sets -> plan_exercises -> days) in one transaction.
   * Leaves the plan row itself.
   */
  public suspend fun deletePlanChildren(planId: String): QueryResult.AsyncValue<Long> =
      QueryResult.AsyncValue {
        // The three deletes run inside transactionWithResult, so they commit together or, if one
        // throws, not at all. The block's value is the Long from its last statement, the
        // training_day delete, and that is what the AsyncValue yields when the caller awaits it.
        transactionWithResult {
          // Sets go first because this subquery finds them by joining plan_exercise to
          // training_day; once either parent level is gone, the join matches nothing and the sets
          // would stay. A null identifier passes no statement id to the driver.
          driver.execute(null, """
              |DELETE FROM plan_set WHERE plan_exercise_id IN (SELECT plan_exercise.id FROM plan_exercise JOIN training_day ON training_day.id = plan_exercise.training_day_id WHERE training_day.plan_id = ?)
              """.trimMargin(), 1) {
                var parameterIndex = 0
                bindString(parameterIndex++, planId)
              }.await()
          // Must run before the day delete for the same reason: its subquery finds exercises
          // through this plan's training_day rows.
          driver.execute(null, """
              |DELETE FROM plan_exercise WHERE training_day_id IN (SELECT id FROM training_day WHERE plan_id = ?)
              """.trimMargin(), 1) {
                var parameterIndex = 0
                bindString(parameterIndex++, planId)
              }.await()
          driver.execute(null, """DELETE FROM training_day WHERE plan_id = ?""", 1) {
                var parameterIndex = 0
                bindString(parameterIndex++, planId)
              }.await()
        }.also {
          // Sits in also on the transaction's result, so listeners on the three child tables hear
          // of the change only after the transaction block has returned; plan listeners are not
          // notified.
          notifyQueries(-464288350) { emit ->
            emit("plan_exercise")
            emit("plan_set")
            emit("training_day")
          }
        }
      }

  /**
   * Backs planById by holding the id as a field and binding it on each execute. Listeners attach
   * under "plan", so insertPlan, deletePlan and setPlanStatus all refresh it.
   */
  private inner class PlanByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("plan", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("plan", listener = listener)
    }

    /**
     * Runs whenever the Query is executed or re-run after a notification; the single bind fills
     * the one placeholder.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(937383274,
        """SELECT plan.id, plan.name, plan.status, plan.weekly_target, plan.assumptions, plan.created_at, plan.activated_at, plan.ended_at, plan.version FROM plan WHERE id = ?""",
        mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, id)
    }

    /**
     * Returns the source file and query label, the same pair allPlans passes to the Query factory.
     */
    override fun toString(): String = "Plan.sq:planById"
  }

  /**
   * Shares the "plan" listener set with PlanByIdQuery, so any write to plan re-runs every status
   * list, whichever status actually changed.
   */
  private inner class PlansByStatusQuery<out T : Any>(
    public val status: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("plan", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("plan", listener = listener)
    }

    /**
     * Uses the same ordering as allPlans: newest created_at first, with ties broken by descending
     * id.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-2134814140,
        """SELECT plan.id, plan.name, plan.status, plan.weekly_target, plan.assumptions, plan.created_at, plan.activated_at, plan.ended_at, plan.version FROM plan WHERE status = ? ORDER BY created_at DESC, id DESC""",
        mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, status)
    }

    override fun toString(): String = "Plan.sq:plansByStatus"
  }

  /**
   * Listening on "training_day" ties this query to insertDay, deletePlan and deletePlanChildren,
   * the three calls that emit that name.
   */
  private inner class DaysOfPlanQuery<out T : Any>(
    public val plan_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("training_day", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("training_day", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-977303578, """SELECT training_day.id, training_day.plan_id, training_day.position, training_day.name FROM training_day WHERE plan_id = ? ORDER BY position""",
        mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, plan_id)
    }

    override fun toString(): String = "Plan.sq:daysOfPlan"
  }

  /**
   * Filters on the day's own id rather than plan_id; an unknown id yields no rows.
   */
  private inner class DayByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("training_day", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("training_day", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1001248991, """SELECT training_day.id, training_day.plan_id, training_day.position, training_day.name FROM training_day WHERE id = ?""",
        mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, id)
    }

    override fun toString(): String = "Plan.sq:dayById"
  }

  /**
   * Returns one day's exercises ordered by position, with the five columns in the same order
   * insertPlanExercise writes them.
   */
  private inner class ExercisesOfDayQuery<out T : Any>(
    public val training_day_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("plan_exercise", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("plan_exercise", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(459561209, """SELECT plan_exercise.id, plan_exercise.training_day_id, plan_exercise.position, plan_exercise.exercise_id, plan_exercise.note FROM plan_exercise WHERE training_day_id = ? ORDER BY position""",
        mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, training_day_id)
    }

    override fun toString(): String = "Plan.sq:exercisesOfDay"
  }

  /**
   * Listens on "plan_set", so only insertPlanSet and deletePlanChildren trigger a re-run.
   */
  private inner class SetsOfPlanExerciseQuery<out T : Any>(
    public val plan_exercise_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("plan_set", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("plan_set", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1064695208, """SELECT plan_set.id, plan_set.plan_exercise_id, plan_set.position, plan_set.target_reps, plan_set.target_weight_kg, plan_set.target_duration_s, plan_set.rest_s FROM plan_set WHERE plan_exercise_id = ? ORDER BY position""",
        mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, plan_exercise_id)
    }

    override fun toString(): String = "Plan.sq:setsOfPlanExercise"
  }

  /**
   * count(*) always returns exactly one row, so the non-null read in countPlansUsingExercise
   * holds, and an unused exercise gives 0. A plan that uses the exercise in two slots counts as 2.
   */
  private inner class CountPlansUsingExerciseQuery<out T : Any>(
    public val exercise_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * The count re-runs only when insertPlanExercise or deletePlanChildren emits "plan_exercise";
     * deletePlan does not emit that name.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("plan_exercise", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("plan_exercise", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-918107918, """SELECT count(*) FROM plan_exercise WHERE exercise_id = ?""",
        mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, exercise_id)
    }

    override fun toString(): String = "Plan.sq:countPlansUsingExercise"
  }
}
