/*
 * Reads and writes the key-value rows of the setting table through a SQLDelight driver. get and
 * all build Query objects that run their SELECT only when executed and map each cursor row. put
 * and remove run their statement, await the driver's result, and then notify listeners on the
 * "setting" table. GetQuery registers its listeners under that same table name, which is what
 * makes live get and all queries re-run after a write.
 */
package app.obsalin.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.SuspendingTransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class SettingQueries(
  driver: SqlDriver,
) : SuspendingTransacterImpl(driver) {
  /**
   * The !! throws if a matching row holds a null value. A key with no row yields an empty result
   * rather than an error.
   */
  public fun get(key: String): Query<String> = GetQuery(key) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * The table name in the array is what listeners of this query watch. mapper receives each row's
   * key and value in column order.
   */
  public fun <T : Any> all(mapper: (key: String, value_: String) -> T): Query<T> = Query(1_204_432_899,
      arrayOf("setting"), driver, "Setting.sq", "all",
      "SELECT setting.key, setting.value FROM setting") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  }

  public fun all(): Query<Setting> = all(::Setting)

  public suspend fun put(key: String, value_: String): Long {
    // INSERT OR REPLACE replaces a row that conflicts with the new one instead of failing, so put
    // serves as both insert and update. It returns the driver's count.
    val result = driver.execute(1_204_447_601,
        """INSERT OR REPLACE INTO setting (key, value) VALUES (?, ?)""", 2) {
          bindString(0, key)
          bindString(1, value_)
        }.await()
    // The notification follows the awaited write, so a re-running query sees the new row.
    notifyQueries(1_204_447_601) { emit -> emit("setting") }
    return result
  }

  public suspend fun remove(key: String): Long {
    val result = driver.execute(1_584_074_466, """DELETE FROM setting WHERE key = ?""", 1) {
          bindString(0, key)
        }.await()
    notifyQueries(1_584_074_466) { emit -> emit("setting") }
    return result
  }

  private inner class GetQuery<out T : Any>(
    public val key: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("setting", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("setting", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1_204_438_456, """SELECT value FROM setting WHERE key = ?""", mapper, 1) {
      bindString(0, key)
    }

    override fun toString(): String = "Setting.sq:get"
  }
}
