package app.obsalin.android.ui.pages

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.obsalin.android.ui.AppCtx
import app.obsalin.android.ui.Ic
import app.obsalin.android.ui.IconButton
import app.obsalin.android.ui.Muted
import app.obsalin.android.ui.P
import app.obsalin.android.ui.Palette
import app.obsalin.android.ui.Strings
import app.obsalin.core.PlanInput
import app.obsalin.core.TrainingDay

// The day rows of the plan editor: each day's name and exercise count,
// with controls to open, move up or down, and delete it. It uses these members declared elsewhere:
// private fun <T> List<out T>.moved(from: Int, to: Int): List<T>
// private fun set(next: PlanInput)
@Composable
private fun DayRows(input: PlanInput, p: Palette, app: AppCtx, t: Strings) {
    input.days.forEachIndexed { i, day ->
        Row(Modifier.fillMaxWidth().padding(start = 14.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            // The route carries the position i, not an identity, so it opens whichever day sits at
            // that index when tapped.
            Column(Modifier.weight(1f).clickable { app.go("plan/day/$i") }.padding(vertical = 12.dp).testTag("edit-day")) {
                P(day.name, fontWeight = FontWeight.SemiBold)
                // The count fills the "n" placeholder of the string.
                Muted(t("plan.exerciseCount", "n" to day.exercises.size))
            }
            // Disabled on the first row, so moved never gets a target index of -1.
            IconButton(Ic.ChevUp, t("common.moveUp"), enabled = i > 0, touch = 34.dp) {
                set(input.copy(days = input.days.moved(i, i - 1)))
            }
            // Disabled on the last row, so the target never passes lastIndex.
            IconButton(Ic.ChevDown, t("common.moveDown"), enabled = i < input.days.lastIndex, touch = 34.dp) {
                set(input.copy(days = input.days.moved(i, i + 1)))
            }
            // Delete is disabled while only one day remains, so this row can never empty the plan.
            // The filter drops only position i.
            IconButton(Ic.Trash, t("common.delete"), enabled = input.days.size > 1, touch = 34.dp, testTag = "delete-day") {
                set(input.copy(days = input.days.filterIndexed { idx, _ -> idx != i }))
            }
        }
        HorizontalDivider(color = p.line)
    }
}
