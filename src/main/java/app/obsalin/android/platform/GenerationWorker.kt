package app.obsalin.android.platform

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import app.obsalin.android.FitnessApp

/**
 * Keeps the setup's plan generation going while the app is in the background: the work lasts
 * until the running generation has finished.
 */
class GenerationWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        (applicationContext as FitnessApp).hub.core.setup.join()
        return Result.success()
    }

    companion object {
        /** One worker at a time; a second request while one runs is dropped. */
        fun enqueue(context: Context) {
            WorkManager.getInstance(context).enqueueUniqueWork(
                "generation", ExistingWorkPolicy.KEEP, OneTimeWorkRequest.from(GenerationWorker::class.java),
            )
        }
    }
}
