package app.obsalin.android.ui.pages

import androidx.compose.runtime.MutableState
import app.obsalin.android.ui.AppCtx
import app.obsalin.android.ui.Strings
import app.obsalin.core.FitnessCore
import app.obsalin.core.Training
import app.obsalin.core.TrainingExercise

/**
 * changes.first replaces the exercise list and changes.second the note; a throwing edit leaves editState set
 * and shows no toast.
 */
internal suspend fun FitnessCore.saveTrainDetail(
  training: Training,
  changes: Pair<List<TrainingExercise>, String?>,
  app: AppCtx,
  t: Strings,
  editState: MutableState<Pair<List<TrainingExercise>, String?>?>,
) {
  trainings.edit(training.id, changes.first, changes.second)
  editState.value = null
  app.toast(t("common.saved"))
}
