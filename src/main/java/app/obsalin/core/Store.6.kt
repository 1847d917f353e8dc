package app.obsalin.core

import app.cash.sqldelight.async.coroutines.awaitAsList
import app.cash.sqldelight.async.coroutines.awaitAsOne
import app.cash.sqldelight.db.SqlDriver
import app.obsalin.db.FitnessDb
import kotlin.math.max

class Store(private val driver: SqlDriver, private val db: FitnessDb) {

    // --- exercises -----------------------------------------------------------------

    suspend fun putExercise(e: Exercise) {
        // Old names and steps are cleared first, so putting an existing id replaces them instead
        // of adding to them.
        db.exerciseQueries.deleteNamesOf(e.id)
        db.exerciseQueries.deleteStepsOf(e.id)
        db.exerciseQueries.insertExercise(
            e.id, e.source.wire, e.datasetId, e.bodyPart, e.equipment, e.target,
            e.recordMode.wire, e.version,
        )
        for (n in e.names) db.exerciseQueries.insertName(
            e.id, n.lang, n.text, if (n.isAlias) 1 else 0, Rules.normalize(n.text),
        )
        // A step's position within its language list is stored as its order, starting at 0.
        for ((lang, list) in e.steps) for ((i, s) in list.withIndex()) {
            db.exerciseQueries.insertStep(e.id, lang, i.toLong(), s)
        }
    }

    suspend fun deleteExercise(id: String) {
        // Names and steps are removed before the exercise row itself.
        db.exerciseQueries.deleteNamesOf(id); db.exerciseQueries.deleteStepsOf(id)
        db.exerciseQueries.deleteExercise(id)
    }

    suspend fun exerciseIdsByNormalized(normalized: String): List<String> =
        db.exerciseQueries.exerciseIdsByNormalized(normalized).awaitAsList()

    suspend fun countBuiltin(): Long =
        db.exerciseQueries.countBuiltin().awaitAsOne()

    /** Batched multi-row upsert on the raw driver. */
    suspend fun bulkInsert(table: String, columns: List<String>, rows: List<List<Any?>>) {
        // With 4 columns this gives 225 rows per statement, 900 parameters; a statement always
        // carries at least one row.
        val batch = max(1, 900 / columns.size) // at most 900 bound parameters per statement
        for (chunk in rows.chunked(batch)) {
            val rowPh = chunk.joinToString(",") { "(" + columns.joinToString(",") { "?" } + ")" }
            val sql = "INSERT OR REPLACE INTO $table (${columns.joinToString(",")}) VALUES $rowPh"
            // Each row must hold exactly columns.size values, since the bind index runs on across
            // rows to match the placeholder order.
            driver.execute(null, sql, chunk.size * columns.size) {
                var i = 0
                for (row in chunk) for (v in row) {
                    when (v) {
                        null -> bindString(i, null)
                        is String -> bindString(i, v)
                        is Long -> bindLong(i, v)
                        is Int -> bindLong(i, v.toLong())
                        is Double -> bindDouble(i, v)
                        else -> bindString(i, v.toString())
                    }
                    i++
                }
            }.await()
        }
    }

    suspend fun deleteBuiltinTexts() {
        db.exerciseQueries.deleteBuiltinTexts().await()
    }
}
