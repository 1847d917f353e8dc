package app.obsalin.core

import app.cash.sqldelight.async.coroutines.awaitAsList
import app.cash.sqldelight.async.coroutines.awaitAsOneOrNull
import app.obsalin.db.FitnessDb

/**
 * SQLDelight-bound persistence.
 */
public class Store(private val db: FitnessDb) {

    /**
     * Builds the full plan from separate queries, one per plan, day and plan exercise, keeping the
     * order each query returns. A stored status that matches no PlanStatus wire value throws
     * CoreException "bad_value".
     */
    private suspend fun plan(row: app.obsalin.db.Plan): app.obsalin.core.Plan {
        val days = db.planQueries.daysOfPlan(row.id).awaitAsList().map { d ->
            val exercises = db.planQueries.exercisesOfDay(d.id).awaitAsList().map { pe ->
                val sets = db.planQueries.setsOfPlanExercise(pe.id).awaitAsList().map {
                    PlanSet(it.id, it.target_reps?.toInt(), it.target_weight_kg, it.target_duration_s?.toInt(), it.rest_s.toInt())
                }
                PlanExercise(pe.id, pe.exercise_id, pe.note, sets)
            }
            TrainingDay(d.id, d.name, exercises)
        }
        return app.obsalin.core.Plan(
            id = row.id,
            name = row.name,
            status = PlanStatus.values().find { it.wire == row.status } ?: throw CoreException("bad_value", row.status),
            weeklyTarget = row.weekly_target.toInt(),
            assumptions = row.assumptions,
            createdAt = row.created_at,
            activatedAt = row.activated_at,
            endedAt = row.ended_at,
            version = row.version,
            days = days
        )
    }

    /**
     * Returns null when no row has this id.
     */
    public suspend fun plan(id: String): app.obsalin.core.Plan? =
        db.planQueries.planById(id).awaitAsOneOrNull()?.let { plan(it) }

    /**
     * Each plan is loaded with all its days, exercises and sets.
     */
    public suspend fun plans(status: PlanStatus): List<app.obsalin.core.Plan> =
        db.planQueries.plansByStatus(status.wire).awaitAsList().map { plan(it) }
}
