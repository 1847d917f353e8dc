package app.obsalin.android.ui.pages

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import app.obsalin.core.PlanInput
import app.obsalin.core.TrainingDay

/** The plan being drafted, with the id of the plan it belongs to, if any. */
internal object PlanBuffer {
    var planId by mutableStateOf<String?>(null)
    var input by mutableStateOf<PlanInput?>(null)
    fun clear() { planId = null; input = null }

    fun setDay(index: Int, day: TrainingDay) {
        // This does nothing when no draft exists, and an out-of-range index leaves every day
        // unchanged.
        input?.let { cur -> input = cur.copy(days = cur.days.mapIndexed { i, d -> if (i == index) day else d }) }
    }
}
