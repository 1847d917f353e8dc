package app.obsalin.core

import app.cash.sqldelight.async.coroutines.awaitAsOneOrNull
import app.obsalin.db.FitnessDb
import app.obsalin.db.Generation_job

// This file shows part 14 of 14 of the Store class. This part holds the
// provider, job and current-job persistence operations that run against the database.
// Members used here and declared in other parts:
//   private suspend fun provider(r: app.obsalin.db.Provider): Provider
@Suppress("TooManyFunctions")
class Store(private val db: FitnessDb) {
    suspend fun provider(id: String): Provider? =
        db.miscQueries.providerById(id).awaitAsOneOrNull()?.let { provider(it) }

    suspend fun putProvider(p: Provider) {
        val q = db.miscQueries
        q.insertProvider(
            p.id, p.kind.wire, p.name, p.baseUrl, p.modelId, p.secretRef,
            if (p.sessionOnly) 1L else 0L, p.testedAt,
        )
        // Only a Custom provider stores its model with explicit capability flags.
        q.deleteCustomModelsOf(p.id)
        // The delete above runs on every save, so a provider switched away from Custom loses its
        // old model row, and re-saving a Custom provider leaves just one.
        if (p.kind == ProviderKind.Custom) {
            q.insertCustomModel(
                p.id, p.id, p.modelId,
                if (p.supportsImage) 1L else 0L, if (p.supportsThinking) 1L else 0L,
            )
        }
    }

    suspend fun deleteProvider(id: String) {
        // Custom model rows are removed first so none outlive the provider id they reference.
        db.miscQueries.deleteCustomModelsOf(id)
        db.miscQueries.deleteProvider(id)
    }

    /**
     * A status string that matches no JobStatus wire value throws CoreException("bad_value")
     * instead of being defaulted.
     */
    private fun job(r: Generation_job): GenerationJob = GenerationJob(
        r.id, JobStatus.values().find { it.wire == r.status } ?: throw CoreException("bad_value", r.status),
        r.attempts.toInt(),
        r.error, r.goal, r.plan_id, r.conversation_id, r.created_at, r.updated_at,
    )

    /**
     * Null when no current-job row exists.
     */
    suspend fun currentJob(): GenerationJob? =
        db.miscQueries.currentJob().awaitAsOneOrNull()?.let { job(it) }

    suspend fun putJob(j: GenerationJob) {
        db.miscQueries.insertJob(
            j.id, j.status.wire, j.attempts.toLong(), j.error, j.goal,
            j.planId, j.conversationId, j.createdAt, j.updatedAt,
        )
    }
}
