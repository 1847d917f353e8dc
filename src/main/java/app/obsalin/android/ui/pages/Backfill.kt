package app.obsalin.android.ui.pages

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.obsalin.android.ui.Btn
import app.obsalin.android.ui.Chip
import app.obsalin.android.ui.Chips
import app.obsalin.android.ui.Field
import app.obsalin.android.ui.Input
import app.obsalin.android.ui.LocalApp
import app.obsalin.android.ui.Muted
import app.obsalin.android.ui.Page
import app.obsalin.android.ui.Section
import app.obsalin.android.ui.TopBar
import app.obsalin.android.ui.load
import app.obsalin.android.ui.today
import app.obsalin.core.TrainingExercise

// `train/backfill` — a training done earlier: its date, the plan day it followed, its sets and
// how it felt.
@Composable
fun Backfill() {
    val app = LocalApp.current; val t = app.t
    val active by load(topics = setOf("plans")) { plans.active() }
    val date = remember { mutableStateOf(today()) }
    // The id of the plan day it followed; null for a training outside the plan.
    val choice = remember { mutableStateOf<String?>(null) }
    val exercises = remember { mutableStateOf<List<TrainingExercise>>(emptyList()) }
    val feeling = remember { mutableStateOf("") }
    val plan = active?.value
    Page({ TopBar(t("train.backfill"), { app.back("train") }) }) {
        Muted(t("backfill.hint"), Modifier.padding(bottom = 8.dp))
        Field(t("backfill.date")) { Input(date.value, { date.value = it }, ph = "yyyy-MM-dd", tag = "backfill-date") }
        if (plan != null) Field(t("train.pickDay")) {
            Chips {
                Chip(t("train.notInPlan"), choice.value == null, "backfill-blank") { choice.value = null }
                plan.days.forEachIndexed { i, d ->
                    // A day fills the sets from the plan, as they were planned.
                    Chip(d.name, choice.value == d.id, "backfill-day-$i") {
                        choice.value = d.id
                        app.run { exercises.value = trainings.backfillTemplate(plan.id, d.id) }
                    }
                }
            }
        }
        Section(t("backfill.content"))
        EditedExercises(exercises.value) { exercises.value = it }
        Field(t("summary.feeling")) {
            Input(feeling.value, { feeling.value = it }, ph = t("summary.feelingHint"), minLines = 2, tag = "feeling")
        }
        Btn(t("backfill.save"), Modifier.fillMaxWidth(), testTag = "backfill-save") {
            app.run { submitBackfill(plan, app, t, date, choice, exercises, feeling) }
        }
    }
}
