package app.obsalin.core

import app.cash.sqldelight.async.coroutines.awaitAsList
import app.cash.sqldelight.async.coroutines.awaitAsOneOrNull
import app.cash.sqldelight.async.coroutines.awaitCreate
import app.cash.sqldelight.async.coroutines.awaitMigrate
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.obsalin.db.FitnessDb
import app.obsalin.db.Weight_record
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Local SQLite accessor; all methods are suspending. */
class Store(val driver: SqlDriver) {

    val db: FitnessDb = FitnessDb(driver)

    // Creates or migrates the schema based on PRAGMA user_version, then stores the new version.
    suspend fun create() {
        // A missing row or null value reads as 0, which counts as a fresh database.
        val current = driver
            .executeQuery(null, "PRAGMA user_version", { c ->
                QueryResult.Value(if (c.next().value) c.getLong(0) ?: 0L else 0L)
            }, 0)
            .await()
        val target = FitnessDb.Schema.version
        if (current == 0L) {
            FitnessDb.Schema.awaitCreate(driver)
        } else if (current < target) {
            FitnessDb.Schema.awaitMigrate(driver, current, target)
        } else if (current > target) {
            // A schema newer than this build is refused rather than read with older queries.
            throw CoreException("database_too_new")
        }
        // Runs only after create or migrate returns, so a failed step keeps the old version and is
        // retried on the next start.
        if (current != target) driver.execute(null, "PRAGMA user_version = $target", 0).await()
    }

    // ---- writes -------------------------------------------------------------------------

    // Every write runs in a transaction under one lock, so writes are serialized and applied atomically.
    private val writeLock = Mutex()

    /**
     * The lock is taken outside the transaction; kotlinx Mutex is not reentrant, so calling write
     * from inside a block suspends forever.
     */
    suspend fun <T> write(block: suspend () -> T): T = writeLock.withLock { db.transactionWithResult { block() } }

    suspend fun setting(key: String): String? = db.settingQueries.get(key).awaitAsOneOrNull()
    suspend fun putSetting(key: String, value: String?) {
        // A null value deletes the key, so setting() then returns null.
        if (value == null) db.settingQueries.remove(key) else db.settingQueries.put(key, value)
    }

    suspend fun allSettings(): Map<String, String> =
        db.settingQueries.all().awaitAsList().associate { it.key to it.value_ }

    // ---- body / profile -----------------------------------------------------------------

    suspend fun profile(): Profile? = db.bodyQueries.getProfile().awaitAsOneOrNull()?.let {
        // An unknown stored code fails with bad_value instead of falling back to a default.
        Profile(it.nickname,
            Sex.values().firstOrNull { s -> s.wire == it.sex } ?: throw CoreException("bad_value", it.sex),
            it.birth_year.toInt(), it.height_cm,
            Experience.values().firstOrNull { e -> e.wire == it.experience }
                ?: throw CoreException("bad_value", it.experience),
            it.version)
    }
    suspend fun putProfile(p: Profile) {
        db.bodyQueries.putProfile(
            p.nickname, p.sex.wire, p.birthYear.toLong(), p.heightCm, p.experience.wire, p.version)
    }

    private fun weight(r: Weight_record) =
        WeightRecord(r.id, r.weight_kg, r.measured_at, r.created_at, r.version)

}
