package app.obsalin.android.ui.pages

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.obsalin.android.ui.AppCtx
import app.obsalin.android.ui.Btn
import app.obsalin.android.ui.BtnKind
import app.obsalin.android.ui.Field
import app.obsalin.android.ui.Ic
import app.obsalin.android.ui.IconButton
import app.obsalin.android.ui.Input
import app.obsalin.android.ui.Muted
import app.obsalin.android.ui.P
import app.obsalin.android.ui.Palette
import app.obsalin.android.ui.Strings
import app.obsalin.android.ui.TextButton
import app.obsalin.core.Exercise
import app.obsalin.core.RecordMode
import app.obsalin.core.TrainingDay

// Content of the day editor: the day name field, the exercise cards with their
// move and remove controls, the set rows, and the add-exercise button.
@Composable
private fun ColumnScope.PlanDayEditContent(
    day: TrainingDay?,
    t: Strings,
    app: AppCtx,
    byId: Map<String, Exercise>,
    index: Int,
    p: Palette,
) {
    // No day at this index renders nothing, not even the name field.
    if (day == null) return
    Field(t("plan.dayName")) {
        // Every edit builds a new TrainingDay copy and hands it back with its index.
        Input(day.name, { planDayEditSetDay(index, day.copy(name = it)) }, testTag = "day-name")
    }
    day.exercises.forEachIndexed { i, pe ->
        val info = byId[pe.exerciseId]
        // An id missing from byId still renders, using weight-and-reps mode for its sets.
        val mode = info?.recordMode ?: RecordMode.WeightReps
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 10.dp)
                .clip(RoundedCornerShape(16.dp))
                .border(1.dp, p.line, RoundedCornerShape(16.dp))
                .testTag("day-exercise"),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(start = 14.dp, top = 10.dp, end = 6.dp, bottom = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    // Same missing-id case: the card shows the deleted-exercise label instead of a
                    // name.
                    P(info?.name(app.lang) ?: t("ex.deleted"), weight = FontWeight.SemiBold)
                    Muted(t("mode.${mode.wire}"), size = 12.sp)
                }
                // Disabled on the first card and, below, on the last, so moved is only called with
                // a neighbouring index inside the list.
                IconButton(Ic.ChevUp, t("common.moveUp"), i > 0, size = 34.dp) {
                    planDayEditSetDay(index, day.copy(exercises = day.exercises.moved(i, i - 1)))
                }
                IconButton(Ic.ChevDown, t("common.moveDown"), i < day.exercises.lastIndex, size = 34.dp) {
                    planDayEditSetDay(index, day.copy(exercises = day.exercises.moved(i, i + 1)))
                }
                IconButton(Ic.Trash, t("common.delete"), size = 34.dp, testTag = "day-exercise-remove") {
                    // Removes by position, not by exercise id, so when the same exercise appears
                    // twice only this card goes.
                    planDayEditSetDay(index, day.copy(exercises = day.exercises.filterIndexed { idx, _ -> idx != i }))
                }
            }
            pe.sets.forEachIndexed { si, s ->
                key(i, si, pe.sets.size) {
                    SetEditor(
                        set = s,
                        mode = mode,
                        onChange = { next -> planDayEditSetNext(i, pe, si, day, index, next) },
                        onRemove = { planDayEditRemoveSet(i, pe, si, day, index) },
                    )
                }
            }
            HorizontalDivider(color = p.line)
            Row(modifier = Modifier.padding(4.dp), verticalAlignment = Alignment.Top) {
                TextButton(t("plan.addSet"), testTag = "plan-add-set") { planDayEditAddSet(i, pe, mode, day, index) }
            }
        }
    }
    Btn(
        t("live.addExercise"), kind = BtnKind.Ghost, testTag = "day-add-exercise",
        icon = Ic.Plus, modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
    ) { planDayEditAddExercise(app, byId, index) }
}
