/*
 * Shows one stored training by id and lets its exercise list and feeling be edited locally before
 * a single save. TrainDetail keeps the pending change in one remembered pair, which stays null
 * until something is edited. It renders from that pair, or from the loaded training when the pair
 * is null, and the top bar's save hands the pair to saveTrainDetail. EditedExercises holds no
 * state: it renders the list it is given and reports each set change or added exercise to its
 * caller as a whole new list.
 */
package app.obsalin.android.ui.pages

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.obsalin.android.ui.Btn
import app.obsalin.android.ui.BtnKind
import app.obsalin.android.ui.Empty
import app.obsalin.android.ui.Field
import app.obsalin.android.ui.Ic
import app.obsalin.android.ui.Input
import app.obsalin.android.ui.LocalApp
import app.obsalin.android.ui.Muted
import app.obsalin.android.ui.P
import app.obsalin.android.ui.Page
import app.obsalin.android.ui.TextButton
import app.obsalin.android.ui.TopBar
import app.obsalin.android.ui.dayLabel
import app.obsalin.android.ui.load
import app.obsalin.core.SetResult
import app.obsalin.core.TrainingExercise

// `train/detail/:id` — a saved training; its sets and feeling can be changed and saved.
@Composable
fun TrainDetail(id: String) {
    val app = LocalApp.current; val t = app.t
    val tr by load(id, topics = setOf("trainings")) { trainings.get(id) }
    // The unsaved change: the exercise list and the feeling; null while nothing was changed.
    val edit = remember(id) { mutableStateOf<Pair<List<TrainingExercise>, String?>?>(null) }
    val training = tr?.value
    Page({
        TopBar(t("detail.title"), { app.back("train/history") }) {
            val e = edit.value
            // The save button appears only once the training has loaded and some change exists, so
            // an untouched training offers no save.
            if (training != null && e != null) TextButton(t("common.save"), testTag = "detail-save") {
                app.run { saveTrainDetail(training, e, app, t, edit) }
            }
        }
    }) {
        // Still loading: only the bar shows.
        tr ?: return@Page
        if (training == null) { Empty(t("detail.missing")); return@Page }
        // With no change yet the stored exercises are shown and the feeling slot stays null, which
        // the input below reads as the stored feeling.
        val (list, feeling) = edit.value ?: (training.exercises to null)
        // Each change keeps the other half of the pair: typing "tired" first gives (stored list,
        // "tired"), and a later set change gives (new list, "tired").
        fun change(next: List<TrainingExercise> = list, f: String? = feeling) { edit.value = next to f }
        P(training.dayName.ifEmpty { t("train.blank") }, size = 20.sp, weight = FontWeight.Bold)
        Muted("${dayLabel(training.date, t)} · ${t("status.${training.status.wire}")}")
        Muted(t("detail.editHint"), Modifier.padding(vertical = 8.dp))
        EditedExercises(list) { change(it) }
        Field(t("detail.feeling")) {
            Input(feeling ?: training.feeling, { change(f = it) }, minLines = 2, tag = "feeling")
        }
    }
}

/** The exercise cards of a saved or backfilled training and a button to add one; every change hands on the whole new list. */
@Composable
internal fun EditedExercises(list: List<TrainingExercise>, onChange: (List<TrainingExercise>) -> Unit) {
    val app = LocalApp.current
    // Every mark starts from the set as it stands in the current list, so changes build on what
    // was last handed to onChange; done carries the entered values, while skip and reset carry
    // none.
    fun mark(ei: Int, si: Int, result: SetResult, v: SetValues? = null) =
        onChange(edited(list, ei, si, applyValues(list[ei].sets[si], result, v)))
    list.forEachIndexed { ei, e ->
        ExerciseCard(
            e,
            onDone = { si, v -> mark(ei, si, SetResult.Done, v) },
            onSkip = { si -> mark(ei, si, SetResult.Skipped) },
            onReset = { si -> mark(ei, si, SetResult.Pending) },
        )
    }
    Btn(app.t("live.addExercise"), Modifier.fillMaxWidth().padding(top = 8.dp), BtnKind.Ghost, testTag = "add-exercise", icon = Ic.Plus) {
        startPick(app) { pick -> app.run { addExercise(list, pick, onChange) } }
    }
}
