package app.obsalin.android.ui.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import app.obsalin.android.ui.Ic
import app.obsalin.android.ui.IconButton
import app.obsalin.android.ui.LocalApp
import app.obsalin.android.ui.LocalPalette
import app.obsalin.core.PlanSet
import app.obsalin.core.RecordMode

/** One set in the plan editor: a divider, then the weight (weight-and-reps mode only),
 *  reps or duration, and rest fields, followed by a delete button. */
@Composable
private fun SetEditor(
    set: PlanSet,
    mode: RecordMode,
    onChange: (PlanSet) -> Unit,
    onRemove: () -> Unit,
) {
    val app = LocalApp.current
    val t = app.t
    val u = app.units
    val p = LocalPalette.current
    HorizontalDivider(color = p.line)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 14.dp, end = 6.dp, top = 8.dp, bottom = 8.dp)
            .testTag("plan-set"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the inputs the leftover width, so the delete button keeps its 34 dp.
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            when (mode) {
                RecordMode.WeightReps -> {
                    val weight = u.toW(set.targetWeightKg)
                    NumField(weight, u.weightUnit, t("set.weight"), "plan-set-weight") {
                        // Input goes back through fromW before it is stored, so targetWeightKg
                        // stays in the unit toW reads from. An empty field sets the target to
                        // null.
                        onChange(set.copy(targetWeightKg = it?.let { v -> u.fromW(v) }))
                    }
                }
                else -> Unit
            }
            // Every mode except Duration edits a rep target. Duration edits seconds instead. Each
            // copy changes only its own field.
            if (mode != RecordMode.Duration) {
                NumField(set.targetReps?.toDouble(), t("set.repsUnit"), t("set.repsLabel"), "plan-set-reps") {
                    onChange(set.copy(targetReps = it?.toInt()))
                }
            } else {
                NumField(set.targetDurationS?.toDouble(), t("set.secondsUnit"), t("set.duration"), "plan-set-duration") {
                    onChange(set.copy(targetDurationS = it?.toInt()))
                }
            }
            NumField(set.restS.toDouble(), t("set.restUnit"), t("set.rest"), "plan-set-rest") {
                // restS is not nullable, so clearing the field falls back to 60 seconds instead of
                // null. A fractional entry is truncated, so 45.9 becomes 45.
                onChange(set.copy(restS = it?.toInt() ?: 60))
            }
        }
        IconButton(
            icon = Ic.X,
            desc = t("common.delete"),
            size = 34.dp,
            tag = "plan-set-remove",
            onClick = onRemove,
        )
    }
}
