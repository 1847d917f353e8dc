package app.obsalin.core

import app.cash.sqldelight.async.coroutines.awaitAsList
import app.obsalin.db.FitnessDb

class Store(private val db: FitnessDb) {
    // ── PLANS ───────────────────────────────────────────────────────────────

    suspend fun allPlans(): List<Plan> =
        db.planQueries.allPlans().awaitAsList().map { plan(it) }

    suspend fun putPlan(p: Plan) {
        // Replace the stored days, exercises and sets of the plan with the current ones.
        db.planQueries.deletePlanChildren(p.id).await()
        db.planQueries.insertPlan(
            p.id, p.name, p.status.wire, p.weeklyTarget.toLong(),
            p.assumptions, p.createdAt, p.activatedAt, p.endedAt, p.version.toLong()
        )
        // List indexes are stored as 0-based positions, e.g. a plan's third day is written with 2,
        // so the saved order matches the order of the lists.
        p.days.forEachIndexed { di, d ->
            db.planQueries.insertDay(d.id, p.id, di.toLong(), d.name)
            d.exercises.forEachIndexed { ei, e ->
                db.planQueries.insertPlanExercise(e.id, d.id, ei.toLong(), e.exerciseId, e.note)
                // A null rep or duration target is written as null, not 0.
                e.sets.forEachIndexed { si, s ->
                    db.planQueries.insertPlanSet(
                        s.id, e.id, si.toLong(), s.targetReps?.toLong(),
                        s.targetWeightKg, s.targetDurationS?.toLong(), s.restS
                    )
                }
            }
        }
    }

}
