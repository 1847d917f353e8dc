/*
 * Skips the next training, then clears the chosen selection only once that call succeeds.
 */
package app.obsalin.android.ui.pages

import androidx.compose.runtime.MutableState
import app.obsalin.core.FitnessCore

internal suspend fun FitnessCore.skipNextTraining(chosen: MutableState<Int?>) {
  trainings.skipNext()
  chosen.value = null
}
