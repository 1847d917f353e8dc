/*
 * Builds typed read queries and suspending writes for two tables: a single profile row kept at id
 * 1, and weight_record. Each read returns a Query object that holds its SQL and runs it through
 * the driver only when executed. Each read has a mapper overload that builds any caller type and a
 * shorter overload that builds Profile or Weight_record. Each write binds its arguments, awaits
 * the driver, then calls notifyQueries with the table name so listeners on queries of that table
 * are told to re-run. The two parameterized reads are inner classes that bind their arguments on
 * each execution.
 */
package app.obsalin.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.SuspendingTransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class BodyQueries(
  driver: SqlDriver,
) : SuspendingTransacterImpl(driver) {
  /**
   * Reads only the row with id 1, so the result is empty until putProfile has stored one. The
   * cursor is read by index in SELECT column order, and every column except nickname is asserted
   * non-null.
   */
  public fun <T : Any> getProfile(mapper: (
    id: Long,
    nickname: String?,
    sex: String,
    birth_year: Long,
    height_cm: Double,
    experience: String,
    version: Long,
  ) -> T): Query<T> = Query(-1_607_046_341, arrayOf("profile"), driver, "Body.sq", "getProfile",
      "SELECT profile.id, profile.nickname, profile.sex, profile.birth_year, profile.height_cm, profile.experience, profile.version FROM profile WHERE id = 1")
      { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1),
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getDouble(4)!!,
      cursor.getString(5)!!,
      cursor.getLong(6)!!
    )
  }

  public fun getProfile(): Query<Profile> = getProfile(::Profile)

  /**
   * Column order in the mapper matches the SELECT, so id is read at index 0 and version at index
   * 4.
   */
  public fun <T : Any> weightById(id: String, mapper: (
    id: String,
    weight_kg: Double,
    measured_at: Long,
    created_at: Long,
    version: Long,
  ) -> T): Query<T> = WeightByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getDouble(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!
    )
  }

  public fun weightById(id: String): Query<Weight_record> = weightById(id, ::Weight_record)

  /**
   * Both bounds are inclusive: measured_at is the lower one and measured_at_ the upper. For
   * example, bounds 100 and 200 match rows measured at 100, 150 and 200. If the lower bound is
   * above the upper one, no rows match.
   */
  public fun <T : Any> weightsBetween(
    measured_at: Long,
    measured_at_: Long,
    mapper: (
      id: String,
      weight_kg: Double,
      measured_at: Long,
      created_at: Long,
      version: Long,
    ) -> T,
  ): Query<T> = WeightsBetweenQuery(measured_at, measured_at_) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getDouble(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!
    )
  }

  public fun weightsBetween(measured_at: Long, measured_at_: Long): Query<Weight_record> =
      weightsBetween(measured_at, measured_at_, ::Weight_record)

  /**
   * Sorts newest measurement first, then breaks ties by created_at and then by id, both
   * descending. This keeps the order fixed even when two records share a measured_at.
   */
  public fun <T : Any> allWeights(mapper: (
    id: String,
    weight_kg: Double,
    measured_at: Long,
    created_at: Long,
    version: Long,
  ) -> T): Query<T> = Query(287_042_018, arrayOf("weight_record"), driver, "Body.sq", "allWeights",
      "SELECT weight_record.id, weight_record.weight_kg, weight_record.measured_at, weight_record.created_at, weight_record.version FROM weight_record ORDER BY measured_at DESC, created_at DESC, id DESC")
      { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getDouble(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!
    )
  }

  public fun allWeights(): Query<Weight_record> = allWeights(::Weight_record)

  /**
   * Uses the same ordering as allWeights with LIMIT 1, so it yields the first row allWeights would
   * return. It yields no row when the table is empty.
   */
  public fun <T : Any> latestWeight(mapper: (
    id: String,
    weight_kg: Double,
    measured_at: Long,
    created_at: Long,
    version: Long,
  ) -> T): Query<T> = Query(-1_084_682_073, arrayOf("weight_record"), driver, "Body.sq",
      "latestWeight",
      "SELECT weight_record.id, weight_record.weight_kg, weight_record.measured_at, weight_record.created_at, weight_record.version FROM weight_record ORDER BY measured_at DESC, created_at DESC, id DESC LIMIT 1")
      { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getDouble(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!
    )
  }

  public fun latestWeight(): Query<Weight_record> = latestWeight(::Weight_record)

  /**
   * Always writes id 1. INSERT OR REPLACE makes the same call both create and overwrite the
   * profile on a conflict at that id.
   */
  public suspend fun putProfile(
    nickname: String?,
    sex: String,
    birth_year: Long,
    height_cm: Double,
    experience: String,
    version: Long,
  ): Long {
    val result = driver.execute(2_064_799_074,
        """
    |INSERT OR REPLACE INTO profile (id, nickname, sex, birth_year, height_cm, experience, version)
    |VALUES (1, ?, ?, ?, ?, ?, ?)
    """.trimMargin(), 6) {
          bindString(0, nickname)
          bindString(1, sex)
          bindLong(2, birth_year)
          bindDouble(3, height_cm)
          bindString(4, experience)
          bindLong(5, version)
        }.await()
    // Notifies only after the awaited write, so listeners that re-query see the new row.
    notifyQueries(2_064_799_074) { emit -> emit("profile") }
    return result
  }

  public suspend fun deleteProfile(): Long {
    // Clears every profile row with no condition, after which getProfile yields nothing.
    val result = driver.execute(1_369_184_950, """DELETE FROM profile""", 0).await()
    notifyQueries(1_369_184_950) { emit -> emit("profile") }
    return result
  }

  public suspend fun insertWeight(
    id: String,
    weight_kg: Double,
    measured_at: Long,
    created_at: Long,
    version: Long,
  ): Long {
    // INSERT OR REPLACE lets a caller reuse an id to overwrite a record, so this call also serves
    // as the update path.
    val result = driver.execute(-608_790_951,
        """INSERT OR REPLACE INTO weight_record (id, weight_kg, measured_at, created_at, version) VALUES (?, ?, ?, ?, ?)""",
        5) {
          bindString(0, id)
          bindDouble(1, weight_kg)
          bindLong(2, measured_at)
          bindLong(3, created_at)
          bindLong(4, version)
        }.await()
    notifyQueries(-608_790_951) { emit -> emit("weight_record") }
    return result
  }

  public suspend fun deleteWeight(id: String): Long {
    // An id that matches nothing deletes no row, but listeners are still notified.
    val result = driver.execute(-2_122_916_917, """DELETE FROM weight_record WHERE id = ?""", 1) {
          bindString(0, id)
        }.await()
    notifyQueries(-2_122_916_917) { emit -> emit("weight_record") }
    return result
  }

  /**
   * Inner so it can reach driver. It listens on the whole weight_record table, so a write to any
   * record, not only this id, signals it to re-run.
   */
  private inner class WeightByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("weight_record", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("weight_record", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(502_643_762,
        """SELECT weight_record.id, weight_record.weight_kg, weight_record.measured_at, weight_record.created_at, weight_record.version FROM weight_record WHERE id = ?""",
        mapper, 1) {
      // The single placeholder is at index 0, which matches the parameter count of 1 passed above.
      bindString(0, id)
    }

    override fun toString(): String = "Body.sq:weightById"
  }

  private inner class WeightsBetweenQuery<out T : Any>(
    public val measured_at: Long,
    public val measured_at_: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("weight_record", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("weight_record", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(754_710_613,
        """SELECT weight_record.id, weight_record.weight_kg, weight_record.measured_at, weight_record.created_at, weight_record.version FROM weight_record WHERE measured_at >= ? AND measured_at <= ? ORDER BY measured_at DESC, created_at DESC, id DESC""",
        mapper, 2) {
      // Binding order matters: index 0 fills the >= bound and index 1 fills the <= bound, so
      // swapping them would reverse the range.
      bindLong(0, measured_at)
      bindLong(1, measured_at_)
    }

    override fun toString(): String = "Body.sq:weightsBetween"
  }
}
