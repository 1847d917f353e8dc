package app.obsalin.core

import app.cash.sqldelight.async.coroutines.awaitAsList
import app.cash.sqldelight.async.coroutines.awaitAsOneOrNull
import app.obsalin.db.FitnessDb

/**
 * The persistence layer over the generated SQLDelight queries.
 *
 * Callers get normal suspend functions and domain types in and out; the mapping from the
 * generated row types stays here.
 */
class Store(private val db: FitnessDb) {

    suspend fun putWeight(w: WeightRecord) {
        // Fields go in positionally, in the query's parameter order. The version is stored exactly
        // as passed in.
        db.bodyQueries.insertWeight(
            w.id,
            w.weightKg,
            w.measuredAt,
            w.createdAt,
            w.version,
        )
    }

    /**
     * Null when no row has this id.
     */
    suspend fun weight(id: String): WeightRecord? = db.bodyQueries.weightById(id).awaitAsOneOrNull()?.let(::weight)

    suspend fun weights(from: Long, to: Long): List<WeightRecord> =
        db.bodyQueries.weightsBetween(from, to).awaitAsList().map(::weight)

    suspend fun allWeights(): List<WeightRecord> = db.bodyQueries.allWeights().awaitAsList().map(::weight)

    /**
     * Null when no weight has been stored yet.
     */
    suspend fun latestWeight(): WeightRecord? = db.bodyQueries.latestWeight().awaitAsOneOrNull()?.let(::weight)

    suspend fun deleteWeight(id: String) {
        db.bodyQueries.deleteWeight(id)
    }

}
