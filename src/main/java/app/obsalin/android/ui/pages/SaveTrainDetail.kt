package app.obsalin.android.ui.pages

import androidx.compose.runtime.MutableState
import app.obsalin.android.ui.AppCtx
import app.obsalin.android.ui.Strings
import app.obsalin.core.FitnessCore
import app.obsalin.core.Training
import app.obsalin.core.TrainingExercise

/**
 * e.first replaces the exercise list and e.second the note; a throwing edit leaves editState set
 * and shows no toast.
 */
internal suspend fun FitnessCore.saveTrainDetail(
  training: Training,
  e: Pair<List<TrainingExercise>, String?>,
  app: AppCtx,
  t: Strings,
  editState: MutableState<Pair<List<TrainingExercise>, String?>?>,
) {
  trainings.edit(training.id, e.first, e.second)
  editState.value = null
  app.toast(t("common.saved"))
}
