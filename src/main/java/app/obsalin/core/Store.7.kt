package app.obsalin.core

import app.cash.sqldelight.async.coroutines.awaitAsList
import app.cash.sqldelight.async.coroutines.awaitAsOneOrNull
import app.obsalin.db.FitnessDb

class Store(private val db: FitnessDb) {

    // ── выгрузить тренировку с дочерними строками ──
    private suspend fun training(r: app.obsalin.db.Training): Training {
        // Each exercise runs its own set query, so loading costs one query per exercise plus one
        // per training. An unknown result wire string throws CoreException("bad_value") and fails
        // the whole load instead of skipping the set.
        val exercises = db.trainingQueries.exercisesOfTraining(r.id).awaitAsList().map { te ->
            val sets = db.trainingQueries.setsOfTrainingExercise(te.id).awaitAsList().map { s ->
                TrainingSet(
                    s.id, s.target_reps?.toInt(), s.target_weight_kg,
                    s.target_duration_s?.toInt(), s.rest_s.toInt(),
                    s.result.let { value ->
                        SetResult.values().firstOrNull { it.wire == value }
                            ?: throw CoreException("bad_value", value)
                    },
                    s.actual_reps?.toInt(), s.actual_weight_kg, s.actual_duration_s?.toInt(),
                )
            }
            TrainingExercise(
                te.id, te.exercise_id, te.name_snapshot,
                te.record_mode.let { value ->
                    RecordMode.values().firstOrNull { it.wire == value }
                        ?: throw CoreException("bad_value", value)
                },
                sets,
            )
        }
        // Unknown kind or status strings also throw rather than defaulting.
        return Training(
            r.id,
            r.kind.let { value ->
                TrainingKind.values().firstOrNull { it.wire == value }
                    ?: throw CoreException("bad_value", value)
            },
            r.plan_id, r.training_day_id, r.day_name,
            r.status.let { value ->
                TrainingStatus.values().firstOrNull { it.wire == value }
                    ?: throw CoreException("bad_value", value)
            },
            r.date, r.started_at, r.ended_at, r.feeling, r.version, exercises,
        )
    }

    suspend fun training(id: String): Training? =
        db.trainingQueries.trainingById(id).awaitAsOneOrNull()?.let { training(it) }

    /**
     * awaitAsOneOrNull throws if more than one row matches, so at most one in-progress training
     * may exist.
     */
    suspend fun inProgressTraining(): Training? =
        db.trainingQueries.inProgress().awaitAsOneOrNull()?.let { training(it) }

    suspend fun allTrainings(): List<Training> =
        db.trainingQueries.allTrainings().awaitAsList().map { training(it) }

}
