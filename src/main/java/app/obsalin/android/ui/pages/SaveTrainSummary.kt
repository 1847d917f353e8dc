/*
 * Saves a non-blank feeling, trimmed, as the training's note with its exercises unchanged, then
 * goes to train; a blank feeling skips saving.
 */
package app.obsalin.android.ui.pages

import androidx.compose.runtime.MutableState
import app.obsalin.android.ui.AppCtx
import app.obsalin.core.FitnessCore
import app.obsalin.core.Training

internal suspend fun FitnessCore.saveTrainSummary(training: Training, app: AppCtx, feeling: MutableState<String>) {
  if (feeling.value.isNotBlank()) trainings.edit(training.id, training.exercises, feeling.value.trim())
  app.go("train")
}
