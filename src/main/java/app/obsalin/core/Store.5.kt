package app.obsalin.core

import app.cash.sqldelight.async.coroutines.awaitAsList
import app.cash.sqldelight.async.coroutines.awaitAsOne
import app.cash.sqldelight.async.coroutines.awaitAsOneOrNull
import app.obsalin.db.FitnessDb

/** The repository. */
class Store(private val db: FitnessDb) {

    /**
     * Child rows are deleted before the plan row, so none is left pointing at a removed plan.
     */
    public suspend fun deletePlan(id: String) {
        db.planQueries.deletePlanChildren(id).await()
        db.planQueries.deletePlan(id)
    }

    public suspend fun plansUsingExercise(exerciseId: String): Long =
        db.planQueries.countPlansUsingExercise(exerciseId).awaitAsOne()

    // ---- exercises ----

    private suspend fun exercise(r: app.obsalin.db.Exercise, withSteps: Boolean): Exercise { val names = db.exerciseQueries.namesOf(r.id).awaitAsList().map { n -> ExerciseName(n.lang, n.text, n.is_alias != 0L) }
        // Steps are grouped by language. When withSteps is false, no query runs and the map stays
        // empty.
        val steps = if (withSteps) db.exerciseQueries.stepsOf(r.id).awaitAsList().groupBy({ it.lang }, { it.text }) else emptyMap()
        // A stored source or record mode with no matching wire value throws "bad_value" carrying
        // the raw value.
        return Exercise(
            id = r.id,
            source = ExerciseSource.values().firstOrNull { it.wire == r.source } ?: throw CoreException("bad_value", r.source),
            datasetId = r.dataset_id,
            bodyPart = r.body_part,
            equipment = r.equipment,
            target = r.target,
            recordMode = RecordMode.values().firstOrNull { it.wire == r.record_mode } ?: throw CoreException("bad_value", r.record_mode),
            version = r.version,
            names = names,
            steps = steps,
        )
    }

    public suspend fun exercise(id: String, withSteps: Boolean = true): Exercise? =
        db.exerciseQueries.exerciseById(id).awaitAsOneOrNull()?.let { exercise(it, withSteps) }

    /**
     * All names are fetched in one query and grouped by exercise id, rather than one query per
     * exercise. Steps are never loaded here, and an exercise with no names gets an empty list.
     */
    public suspend fun allExercises(): List<Exercise> { val namesAll = db.exerciseQueries.allNames().awaitAsList().groupBy({ it.exercise_id }, { ExerciseName(it.lang, it.text, it.is_alias != 0L) })
        return db.exerciseQueries.allExercises().awaitAsList().map { r ->
            Exercise(r.id, ExerciseSource.values().firstOrNull { it.wire == r.source } ?: throw CoreException("bad_value", r.source), r.dataset_id, r.body_part, r.equipment, r.target,
                RecordMode.values().firstOrNull { it.wire == r.record_mode } ?: throw CoreException("bad_value", r.record_mode), r.version, namesAll[r.id].orEmpty())
        }
    }

}
