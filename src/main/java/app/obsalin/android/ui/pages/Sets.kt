/*
 * Formats set targets and recorded results as text, and draws the rows and cards a workout is
 * logged through. ExerciseCard draws one SetRow per set and passes each row's done, skip and reset
 * events up with that set's position. A pending row keeps its own text inputs, seeded from the
 * targets, and turns them into SetValues when the done button is tapped. applyValues and edited
 * return new copies rather than changing their inputs, so a result can be applied to one set and
 * swapped into the exercise list by index.
 */
package app.obsalin.android.ui.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.obsalin.android.ui.Ic
import app.obsalin.android.ui.Icon
import app.obsalin.android.ui.IconButton
import app.obsalin.android.ui.LocalApp
import app.obsalin.android.ui.LocalPalette
import app.obsalin.android.ui.Muted
import app.obsalin.android.ui.NumBox
import app.obsalin.android.ui.P
import app.obsalin.android.ui.Strings
import app.obsalin.android.ui.Units
import app.obsalin.android.ui.num
import app.obsalin.android.ui.parseNum
import app.obsalin.android.ui.setState
import app.obsalin.core.PlanSet
import app.obsalin.core.RecordMode
import app.obsalin.core.SetResult
import app.obsalin.core.TrainingExercise
import app.obsalin.core.TrainingSet

// Workout execution: per-set row and exercise card.

fun targetText(reps: Int?, kg: Double?, dur: Int?, mode: RecordMode, t: Strings, u: Units): String = when (mode) {
    // A missing value falls back to 0, so Reps mode with reps null gives set.reps with n = 0. In
    // WeightReps mode, kg goes to u.w even when it is null.
    RecordMode.Duration -> t("set.seconds", "n" to (dur ?: 0))
    RecordMode.Reps -> t("set.reps", "n" to (reps ?: 0))
    RecordMode.WeightReps -> "${u.w(kg)} × ${reps ?: 0}"
}
/**
 * Done results use the same formatter as targets, fed with the actual values. Every other result,
 * Pending included, gives set.notDone.
 */
fun actualText(s: TrainingSet, mode: RecordMode, t: Strings, u: Units): String = when (s.result) {
    SetResult.Done -> targetText(s.actualReps, s.actualWeightKg, s.actualDurationS, mode, t, u)
    SetResult.Skipped -> t("set.skipped")
    else -> t("set.notDone")
}
/**
 * Only the first set's targets are shown, next to the count. Three sets whose first targets 10
 * reps give n = 3 with a 10-rep target, even if later sets differ. An empty list gives "".
 */
fun setsSummary(sets: List<PlanSet>, mode: RecordMode, t: Strings, u: Units): String {
    val f = sets.firstOrNull() ?: return ""
    return t("set.summary", "n" to sets.size, "target" to targetText(f.targetReps, f.targetWeightKg, f.targetDurationS, mode, t, u))
}

/**
 * Only Done keeps values. Any other result clears all three actual fields, so skipping or
 * resetting leaves no stale numbers. Done with v null also clears them.
 */
fun applyValues(set: TrainingSet, result: SetResult, v: SetValues? = null): TrainingSet = if (result == SetResult.Done)
    set.copy(result = result, actualReps = v?.reps, actualWeightKg = v?.weightKg, actualDurationS = v?.durationS)
else set.copy(result = result, actualReps = null, actualWeightKg = null, actualDurationS = null)
/**
 * Only set si of exercise ei is replaced, and every other element is kept as is. An index that
 * matches no element leaves the list unchanged.
 */
fun edited(list: List<TrainingExercise>, ei: Int, si: Int, next: TrainingSet): List<TrainingExercise> =
    list.mapIndexed { i, e -> if (i != ei) e else e.copy(sets = e.sets.mapIndexed { i2, s -> if (i2 == si) next else s }) }

/**
 * A Pending set gets input boxes plus skip and done buttons. Any other result shows its recorded
 * text and a pill that calls onReset. The pill reads set.undo for Skipped, set.done for Done and
 * set.fill otherwise. The row's result wire value is attached through setState.
 */
@Composable
fun SetRow(index: Int, set: TrainingSet, mode: RecordMode, onDone: (SetValues) -> Unit, onSkip: () -> Unit, onReset: () -> Unit) {
    val app = LocalApp.current
    val t = app.t; val u = app.units; val p = LocalPalette.current
    val tgt = t("set.target", "target" to targetText(set.targetReps, set.targetWeightKg, set.targetDurationS, mode, t, u))
    Column(Modifier.testTag("set-row").semantics { setState(this, set.result.wire) }) {
        HorizontalDivider(color = p.line)
        // Done rows get a faint tint of the ok colour at 8% alpha.
        Row(Modifier.fillMaxWidth().background(if (set.result == SetResult.Done) p.ok.copy(alpha = 0.08f) else Color.Transparent).padding(start = 14.dp, top = 8.dp, end = 10.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The index is zero-based, so the first set shows 1.
            Box(Modifier.size(22.dp).clip(CircleShape).background(p.soft), contentAlignment = Alignment.Center) { Text("${index + 1}", color = p.fg, fontSize = 12.sp) }
            if (set.result != SetResult.Pending) {
                Column(Modifier.weight(1f)) { P(actualText(set, mode, t, u), color = if (set.result == SetResult.Done) p.fg else p.muted, weight = FontWeight.SemiBold); Muted(tgt, size = 12.sp) }
                Row(Modifier.clip(CircleShape).background(p.soft).clickable(onClick = onReset).padding(horizontal = 10.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) { if (set.result == SetResult.Done) Icon(Ic.Check, 15.dp, p.ok); Text(if (set.result == SetResult.Skipped) t("set.undo") else if (set.result == SetResult.Done) t("set.done") else t("set.fill"), color = if (set.result == SetResult.Done) p.ok else p.fg, fontSize = 13.sp) }
            } else {
                // The state is keyed by set.id, so the inputs go back to the targets when the row
                // shows a different set. A null target gives an empty box.
                var reps by remember(set.id) { mutableStateOf(set.targetReps?.toString() ?: "") }
                // The weight is shown in the user's unit through u.toW and formatted with num.
                var weight by remember(set.id) { mutableStateOf(u.toW(set.targetWeightKg)?.let { num(it) } ?: "") }
                var dur by remember(set.id) { mutableStateOf(set.targetDurationS?.toString() ?: "") }
                Column(Modifier.weight(1f)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                        // WeightReps shows weight and reps, Reps shows reps only, and Duration
                        // shows seconds only.
                        if (mode == RecordMode.WeightReps) NumBox(weight, { weight = it }, u.weightUnit, t("set.weight"), "set-weight")
                        if (mode != RecordMode.Duration) NumBox(reps, { reps = it }, t("set.repsUnit"), t("set.repsLabel"), "set-reps")
                        if (mode == RecordMode.Duration) NumBox(dur, { dur = it }, t("set.secondsUnit"), t("set.duration"), "set-duration")
                    }
                    Muted(tgt, size = 12.sp)
                }
                IconButton(Ic.Skip, t("set.skip"), size = 34.dp, testTag = "set-skip", onClick = onSkip)
                Box(
                    Modifier.size(38.dp).clip(CircleShape).background(p.ok).clickable {
                        // Fields the mode does not use are sent as null, and text parseNum cannot
                        // read also becomes null. Reps and seconds are converted with toInt, and
                        // the weight is passed through u.fromW.
                        onDone(SetValues(
                            if (mode == RecordMode.Duration) null else parseNum(reps)?.toInt(),
                            if (mode == RecordMode.WeightReps) parseNum(weight)?.let { u.fromW(it) } else null,
                            if (mode == RecordMode.Duration) parseNum(dur)?.toInt() else null,
                        ))
                    }.testTag("set-done"),
                    contentAlignment = Alignment.Center,
                ) { Icon(Ic.Check, 18.dp, Color.White, t("set.complete")) }
            }
        }
    }
}

/**
 * The menu button appears only when onMenu is given. The subtitle reads the key mode.<wire> for
 * the exercise's record mode.
 */
@Composable
fun ExerciseCard(e: TrainingExercise, onDone: (Int, SetValues) -> Unit, onSkip: (Int) -> Unit, onReset: (Int) -> Unit, onMenu: (() -> Unit)? = null) {
    val app = LocalApp.current; val p = LocalPalette.current
    Column(Modifier.fillMaxWidth().padding(vertical = 10.dp).clip(RoundedCornerShape(16.dp)).border(1.dp, p.line, RoundedCornerShape(16.dp)).testTag("exercise-card")) {
        Row(Modifier.fillMaxWidth().padding(start = 14.dp, top = 10.dp, end = 8.dp, bottom = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) { P(e.nameSnapshot, weight = FontWeight.SemiBold); Muted(app.t("mode.${e.recordMode.wire}"), size = 12.sp) }
            if (onMenu != null) IconButton(Ic.More, app.t("common.more"), testTag = "exercise-menu", onClick = onMenu)
        }
        // Each row's lambdas capture i, so the parent gets the set's position in e.sets, the same
        // position edited takes as si.
        e.sets.forEachIndexed { i, s -> SetRow(i, s, e.recordMode, { onDone(i, it) }, { onSkip(i) }, { onReset(i) }) }
    }
}
