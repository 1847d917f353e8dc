/*
 * Shows the result of one training by id: its status, its length in minutes, the done and missed
 * set counts and each exercise's sets, plus the next plan day when one is known. The feeling typed
 * here lives only in remembered state, starting empty, until the done button passes it to
 * saveTrainSummary together with the training.
 */
package app.obsalin.android.ui.pages

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import app.obsalin.android.ui.Btn
import app.obsalin.android.ui.Field
import app.obsalin.android.ui.Group
import app.obsalin.android.ui.Input
import app.obsalin.android.ui.Item
import app.obsalin.android.ui.LocalApp
import app.obsalin.android.ui.Muted
import app.obsalin.android.ui.P
import app.obsalin.android.ui.Page
import app.obsalin.android.ui.Section
import app.obsalin.android.ui.Tag
import app.obsalin.android.ui.TopBar
import app.obsalin.android.ui.load
import app.obsalin.core.SetResult

// `train/summary/:id` — how the training just finished went, and how it felt.
@Composable
fun TrainSummary(id: String) {
    val app = LocalApp.current; val t = app.t
    val tr by load(id, topics = setOf("trainings")) { trainings.get(id) }
    val next by load(topics = setOf("plans", "trainings")) { plans.nextDay() }
    // Keyed by id, so opening another training's summary starts with a fresh, empty feeling.
    val feeling = remember(id) { mutableStateOf("") }
    Page({ TopBar(t("summary.title")) }) {
        // Both loading and a missing training leave the page empty below the bar.
        val training = tr?.value ?: return@Page
        P(training.dayName.ifEmpty { t("train.blank") }, size = 20.sp, weight = FontWeight.Bold)
        Tag(t("status.${training.status.wire}"))
        val sets = training.exercises.flatMap { it.sets }
        // Only Done counts here; skipped, not-done and still-pending sets all fall outside it.
        val done = sets.count { it.result == SetResult.Done }
        // Whole minutes, rounded down: a difference of 45 min 59 s gives 45, and with no end time
        // the difference is 0.
        val minutes = ((training.endedAt ?: training.startedAt) - training.startedAt) / 60_000
        Muted(t("summary.minutes", "n" to minutes) + " · " + t("summary.doneSets", "done" to done, "total" to sets.size))
        // Skipped and not-done sets both count as missed.
        if (done < sets.size) Muted(t("summary.missed", "n" to (sets.size - done)))
        Section(t("summary.sets"))
        Group {
            training.exercises.forEach { e ->
                Item(e.nameSnapshot, e.sets.joinToString(" · ") { actualText(it, e.recordMode, t, app.units) })
            }
        }
        next?.value?.let { Muted(t("summary.next", "name" to it.day.name)) }
        Field(t("summary.feeling")) {
            Input(feeling.value, { feeling.value = it }, ph = t("summary.feelingHint"), minLines = 2, tag = "feeling")
        }
        Btn(t("common.done"), Modifier.fillMaxWidth(), testTag = "summary-done") { app.run { saveTrainSummary(training, app, feeling) } }
    }
}
