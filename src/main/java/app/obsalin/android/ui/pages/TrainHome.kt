/*
 * Builds the training tab from four loads: the training in progress, the next plan day, a draft
 * plan and all trainings. The next-day load decides the middle of the page. With no plan it offers
 * the draft or a chat; otherwise it shows a card for the next day, or for a day picked in its
 * place, with start, change-day and skip actions. Buttons for a free training and for backfilling
 * follow, then the first five finished trainings. TrainingItem renders one row of such a list and
 * is shared with the history page.
 */
package app.obsalin.android.ui.pages

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import app.obsalin.android.ui.Btn
import app.obsalin.android.ui.BtnKind
import app.obsalin.android.ui.Btns
import app.obsalin.android.ui.Card
import app.obsalin.android.ui.Chip
import app.obsalin.android.ui.Chips
import app.obsalin.android.ui.DialogButton
import app.obsalin.android.ui.DialogSpec
import app.obsalin.android.ui.Empty
import app.obsalin.android.ui.Group
import app.obsalin.android.ui.Item
import app.obsalin.android.ui.LocalApp
import app.obsalin.android.ui.Muted
import app.obsalin.android.ui.P
import app.obsalin.android.ui.Page
import app.obsalin.android.ui.Section
import app.obsalin.android.ui.TextButton
import app.obsalin.android.ui.TopBar
import app.obsalin.android.ui.dayLabel
import app.obsalin.android.ui.load
import app.obsalin.android.ui.today
import app.obsalin.core.Rules
import app.obsalin.core.Training
import app.obsalin.core.TrainingStatus
import kotlinx.datetime.LocalDate

// `train` — the plan day to train next (or another one picked), a free training, skip, backfill
// and the latest trainings.
@Composable
fun TrainHome() {
    val app = LocalApp.current; val t = app.t
    val live by load(topics = setOf("trainings")) { trainings.inProgress() }
    val next by load(topics = setOf("plans", "trainings")) { plans.nextDay() }
    val draft by load(topics = setOf("plans")) { plans.draft() }
    val all by load(topics = setOf("trainings")) { trainings.all() }
    // The index of a plan day picked in place of the next one; null trains the next day.
    val chosen = remember { mutableStateOf<Int?>(null) }
    var picking by remember { mutableStateOf(false) }
    Page({ TopBar(t("tab.train")) { TextButton(t("history.title"), testTag = "history") { app.go("train/history") } } }) {
        // The continue card shows as soon as a training in progress loads, even while the next-day
        // load is still pending.
        live?.value?.let {
            Card(highlight = true, tag = "live") {
                P(t("nav.inProgress"), weight = FontWeight.SemiBold)
                Btn(t("train.continue"), Modifier.fillMaxWidth(), testTag = "continue") { app.go("train/active") }
            }
        }
        // Still loading: nothing below the live card yet.
        val loaded = next ?: return@Page
        val nd = loaded.value
        // Finished trainings only: the in-progress one is dropped, and a list not yet loaded
        // counts as empty.
        val done = all?.value.orEmpty().filter { it.status != TrainingStatus.InProgress }
        if (nd == null) {
            Empty(t("train.noPlan"), t("train.noPlanHint")) {
                if (draft?.value != null) Btn(t("train.seeDraft")) { app.go("plan/draft") }
                else Btn(t("train.chatPlan")) { openChatWith(app, t("preset.plan")) }
            }
        } else {
            val index = chosen.value ?: nd.index
            // A picked index that the current plan no longer holds falls back to the next day's
            // own entry.
            val day = nd.plan.days.getOrNull(index) ?: nd.day
            // week is the ISO text of this week's Monday, so the count below compares training
            // dates with it as strings.
            val week = Rules.weekStart(LocalDate.parse(today())).toString()
            // Skipped trainings don't count toward the weekly target: three trainings dated this
            // week, one of them skipped, give 2.
            val count = done.count { it.date >= week && it.status != TrainingStatus.Skipped }
            Section(if (chosen.value == null) t("train.nextDay") else t("train.planDay"))
            Card(tag = "plan-day") {
                P(day.name, size = 18.sp, weight = FontWeight.SemiBold)
                Muted(t("train.dayOf", "n" to (index + 1), "name" to nd.plan.name))
                Muted(t("plan.exerciseCount", "n" to day.exercises.size) + " · " + t("train.weekCount", "n" to count, "target" to nd.plan.weeklyTarget))
            }
            Btn(t("train.start"), Modifier.fillMaxWidth(), testTag = "start-plan") {
                app.run {
                    // The pick is cleared after the start call, so coming back to this page shows
                    // the plan's next day again.
                    trainings.start(day.id)
                    chosen.value = null
                    app.go("train/active")
                }
            }
            Btns {
                // The same button opens and closes the day chips.
                Btn(t("train.changeDay"), Modifier.weight(1f), BtnKind.Ghost, testTag = "change-day") { picking = !picking }
                Btn(t("train.skip"), Modifier.weight(1f), BtnKind.Ghost, testTag = "skip") {
                    app.dialog(DialogSpec(t("train.skipTitle"), t("train.skipBody"), buttons = listOf(
                        DialogButton(t("train.skipConfirm"), onClick = { app.run { skipNextTraining(chosen) } }),
                        DialogButton(t("common.cancel"), ghost = true),
                    )))
                }
            }
            // Chips are marked against the shown index, so the picked day, or the next day when
            // none is picked, is highlighted.
            if (picking) Chips {
                nd.plan.days.forEachIndexed { i, d ->
                    Chip(d.name, i == index, "pick-day-$i") {
                        // Picking the next day itself goes back to following the plan.
                        chosen.value = if (i == nd.index) null else i
                        picking = false
                        app.toast(t("train.changed"))
                    }
                }
            }
        }
        Btns {
            Btn(t("train.startBlank"), Modifier.weight(1f), BtnKind.Ghost, testTag = "start-blank") {
                app.run {
                    // A null day id starts a training that belongs to no plan day.
                    trainings.start(null)
                    app.go("train/active")
                }
            }
            Btn(t("train.backfill"), Modifier.weight(1f), BtnKind.Ghost, testTag = "backfill") { app.go("train/backfill") }
        }
        Section(t("train.recent"))
        // Only the first five of the finished list appear; the full list is on the history page.
        if (done.isEmpty()) Muted(t("train.none"))
        else Group { done.take(5).forEach { TrainingItem(it) } }
    }
}

/** One training in a list, newest first; opens its detail. */
@Composable
internal fun TrainingItem(tr: Training) {
    val app = LocalApp.current; val t = app.t
    // An empty day name shows the blank-training label, and the status text key is built from the
    // status's wire value.
    Item(tr.dayName.ifEmpty { t("train.blank") }, "${dayLabel(tr.date, t)} · ${t("status.${tr.status.wire}")}", tag = "training-item") {
        app.go("train/detail/${tr.id}")
    }
}
