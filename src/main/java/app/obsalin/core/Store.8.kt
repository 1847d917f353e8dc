package app.obsalin.core

import app.cash.sqldelight.async.coroutines.awaitAsList
import app.cash.sqldelight.async.coroutines.awaitAsOne
import app.cash.sqldelight.async.coroutines.awaitAsOneOrNull
import app.obsalin.db.FitnessDb

class Store(private val db: FitnessDb) {

    suspend fun trainingsBetween(from: String, to: String): List<Training> =
        db.trainingQueries.trainingsBetween(from, to).awaitAsList().map { training(it) }

    /**
     * Null when the plan has no training.
     */
    suspend fun latestTrainingOfPlan(planId: String): Training? =
        db.trainingQueries.latestOfPlan(planId).awaitAsOneOrNull()?.let { training(it) }

    suspend fun countTrainingsOn(date: String): Long =
       db.trainingQueries
           .countOnDate(date).awaitAsOne()

    suspend fun putTraining(t: Training) {
        // Rows under t.id are cleared first, so saving the same training again replaces its
        // exercises and sets instead of adding to them.
        db.trainingQueries.deleteTrainingChildren(t.id).await()
        db.trainingQueries.insertTraining(
            t.id, t.kind.wire, t.planId, t.trainingDayId, t.dayName, t.status.wire,
            t.date, t.startedAt, t.endedAt, t.feeling, t.version
        )
        // Each exercise's list index is stored as its position, and each set's index within its
        // exercise, so the saved order can be rebuilt.
        t.exercises.forEachIndexed { ei, e ->
            db.trainingQueries.insertTrainingExercise(
                e.id, t.id, ei.toLong(), e.exerciseId, e.nameSnapshot, e.recordMode.wire
            )
            e.sets.forEachIndexed { i, s ->
                db.trainingQueries.insertTrainingSet(
                    s.id, e.id, i.toLong(), s.targetReps?.toLong(), s.targetWeightKg,
                    s.targetDurationS?.toLong(), s.restS.toLong(),
                    s.result.wire, s.actualReps?.toLong(), s.actualWeightKg, s.actualDurationS?.toLong()
                )
            }
        }
    }

}
