package app.obsalin.android.ui.pages

import android.content.Context
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.obsalin.android.platform.RestAlarm
import app.obsalin.android.ui.AppCtx
import app.obsalin.android.ui.Btn
import app.obsalin.android.ui.BtnKind
import app.obsalin.android.ui.Btns
import app.obsalin.android.ui.Card
import app.obsalin.android.ui.DialogButton
import app.obsalin.android.ui.DialogSpec
import app.obsalin.android.ui.Empty
import app.obsalin.android.ui.Ic
import app.obsalin.android.ui.LocalApp
import app.obsalin.android.ui.Muted
import app.obsalin.android.ui.P
import app.obsalin.android.ui.Page
import app.obsalin.android.ui.SheetOption
import app.obsalin.android.ui.SheetTitle
import app.obsalin.android.ui.TopBar
import app.obsalin.android.ui.load
import app.obsalin.android.ui.mmss
import app.obsalin.core.SetLog
import app.obsalin.core.SetResult
import app.obsalin.core.Training
import app.obsalin.core.TrainingExercise
import app.obsalin.core.TrainingSet
import kotlinx.coroutines.delay

// `train/active` — the training in progress: log each set, rest between sets, change the
// exercises, then finish or discard it.
@Composable
fun TrainActive() {
    val app = LocalApp.current; val t = app.t
    val context = LocalContext.current
    val live by load(topics = setOf("trainings")) { trainings.inProgress() }
    // When the running rest ends, in epoch ms; 0 while none runs.
    val restEnd = remember { mutableLongStateOf(0L) }
    // Leaving the page cancels an alarm whose rest has not ended yet.
    DisposableEffect(Unit) { RestAlarmCanceller(context, restEnd) }
    Page({ TopBar(t("train.liveTitle"), { app.back("train") }) }) {
        val loaded = live ?: return@Page
        val tr = loaded.value
        if (tr == null) {
            Empty(t("train.noLive"), t("train.noLiveHint")) { Btn(t("train.toHome")) { app.go("train") } }
            return@Page
        }
        P(tr.dayName.ifEmpty { t("train.blank") }, size = 20.sp, weight = FontWeight.Bold)
        if (tr.planId == null) Muted(t("train.notInPlan"))
        RestTimer(restEnd)
        if (tr.exercises.isEmpty()) Muted(t("live.blankHint"), Modifier.padding(vertical = 12.dp))
        tr.exercises.forEachIndexed { ei, e ->
            ExerciseCard(
                e,
                onDone = { si, v -> logSet(app, tr, e.sets[si], SetLog(SetResult.Done, v.reps, v.weightKg, v.durationS)) { rest(context, restEnd, e.sets[si].restS, app.lang) } },
                onSkip = { si -> logSet(app, tr, e.sets[si], SetLog(SetResult.Skipped)) {} },
                // The core logs only done or skipped, so going back to pending edits the list.
                onReset = { si -> app.run { trainings.edit(tr.id, edited(tr.exercises, ei, si, applyValues(e.sets[si], SetResult.Pending)), null) } },
                onMenu = { exerciseMenu(app, tr, ei) },
            )
        }
        Btn(t("live.addExercise"), Modifier.fillMaxWidth().padding(top = 8.dp), BtnKind.Ghost, testTag = "add-exercise", icon = Ic.Plus) {
            startPick(app) { id -> app.run { addFreshExercise(id) } }
        }
        Btns {
            Btn(t("live.discard"), Modifier.weight(1f), BtnKind.Danger, testTag = "discard") {
                app.dialog(DialogSpec(t("live.discard"), buttons = listOf(
                    DialogButton(t("live.discard"), danger = true, onClick = { app.run { discardTraining(tr, app) } }),
                    DialogButton(t("common.cancel"), ghost = true),
                )))
            }
            Btn(t("live.end"), Modifier.weight(1f), testTag = "finish") {
                app.dialog(DialogSpec(t("live.endTitle"), t("live.endBody"), buttons = listOf(
                    DialogButton(t("live.end"), onClick = { app.run { finishTraining(tr, app) } }),
                    DialogButton(t("common.cancel"), ghost = true),
                )))
            }
        }
    }
}

/** Logs [set]; the core refuses values the exercise can't take, and [then] runs only once it is saved. */
private fun logSet(app: AppCtx, tr: Training, set: TrainingSet, log: SetLog, then: () -> Unit) {
    app.run {
        trainings.logSet(tr.id, set.id, log)
        then()
    }
}

/** Starts a rest of [seconds] and arms its alarm; a set without rest starts none. */
private fun rest(context: Context, end: MutableLongState, seconds: Int, lang: String) {
    if (seconds <= 0) return
    end.longValue = System.currentTimeMillis() + seconds * 1000L
    RestAlarm.schedule(context, end.longValue, lang)
}

/** The rest countdown, with 30 s more or skip; hidden while no rest runs. */
@Composable
private fun RestTimer(end: MutableLongState) {
    val app = LocalApp.current; val t = app.t
    val context = LocalContext.current
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Ticks once per second until the rest is over; a new end restarts it.
    LaunchedEffect(end.longValue) {
        now = System.currentTimeMillis()
        while (now < end.longValue) { delay(1000); now = System.currentTimeMillis() }
    }
    if (end.longValue == 0L) return
    val left = ((end.longValue - now + 999) / 1000).coerceAtLeast(0)
    Card(highlight = true, tag = "rest") {
        Row(verticalAlignment = Alignment.CenterVertically) {
            P(if (left > 0) t("rest.title") else t("rest.over"), Modifier.weight(1f), weight = FontWeight.SemiBold)
            P(mmss(left), size = 22.sp, weight = FontWeight.Bold)
        }
        Btns {
            Btn(t("rest.plus30"), Modifier.weight(1f), BtnKind.Ghost, testTag = "rest-plus") {
                // Once the rest is over the extra 30 s count from now.
                end.longValue = maxOf(end.longValue, System.currentTimeMillis()) + 30_000L
                RestAlarm.schedule(context, end.longValue, app.lang)
            }
            Btn(t("rest.skip"), Modifier.weight(1f), BtnKind.Ghost, testTag = "rest-skip") {
                RestAlarm.cancel(context)
                end.longValue = 0L
            }
        }
    }
}

/** A sheet with what can be done to exercise [ei]: move, replace, add or remove a set, remove. */
private fun exerciseMenu(app: AppCtx, tr: Training, ei: Int) {
    val t = app.t
    val list = tr.exercises
    val e = list[ei]
    // The sheet closes first, then the changed list is saved.
    fun save(next: List<TrainingExercise>) {
        app.sheet(null)
        app.run { trainings.edit(tr.id, next, null) }
    }
    fun withSets(sets: List<TrainingSet>) = list.mapIndexed { i, x -> if (i == ei) x.copy(sets = sets) else x }
    app.sheet {
        SheetTitle(e.nameSnapshot)
        if (ei > 0) SheetOption(t("live.moveUp"), testTag = "move-up") { save(list.moved(ei, ei - 1)) }
        if (ei < list.lastIndex) SheetOption(t("live.moveDown"), testTag = "move-down") { save(list.moved(ei, ei + 1)) }
        SheetOption(t("live.replace"), testTag = "replace") {
            app.sheet(null)
            startPick(app) { id -> app.run { replaceExercise(tr, list, ei, id, e) } }
        }
        // A new set copies the targets of the last one; the core gives it an id.
        SheetOption(t("live.addSet"), testTag = "add-set") { save(withSets(e.sets + applyValues((e.sets.lastOrNull() ?: TrainingSet()).copy(id = ""), SetResult.Pending))) }
        if (e.sets.isNotEmpty()) SheetOption(t("live.removeSet"), testTag = "remove-set") { save(withSets(e.sets.dropLast(1))) }
        SheetOption(t("live.remove"), testTag = "remove-exercise") { save(list.filterIndexed { i, _ -> i != ei }) }
    }
}
