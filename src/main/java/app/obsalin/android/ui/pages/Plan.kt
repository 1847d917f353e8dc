/*
 * Renders the plan area: the active plan, a draft waiting to be activated, the ended plans with
 * each ended entry, and the editor for a plan and its training days. Screens read data through
 * `load` calls tagged with topics such as "plans" and run changes through `app.run` with calls
 * such as `activateDraftPlan` or `deleteEndedPlan`. The editors never change a plan directly.
 * `planBuffer` copies the active plan into the shared `PlanBuffer`, and every control then
 * replaces `PlanBuffer.input` with an edited copy through `set` or `PlanBuffer.setDay`. Saving
 * hands the buffered input and plan id to `saveEditedPlan`. `PlanActive` and the editor's cancel
 * both call `PlanBuffer.clear`.
 */
package app.obsalin.android.ui.pages

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.obsalin.android.ui.AppCtx
import app.obsalin.android.ui.Btn
import app.obsalin.android.ui.BtnKind
import app.obsalin.android.ui.Btns
import app.obsalin.android.ui.Card
import app.obsalin.android.ui.DialogButton
import app.obsalin.android.ui.DialogSpec
import app.obsalin.android.ui.Empty
import app.obsalin.android.ui.Field
import app.obsalin.android.ui.Group
import app.obsalin.android.ui.Ic
import app.obsalin.android.ui.IconButton
import app.obsalin.android.ui.Input
import app.obsalin.android.ui.Item
import app.obsalin.android.ui.Loaded
import app.obsalin.android.ui.LocalApp
import app.obsalin.android.ui.LocalPalette
import app.obsalin.android.ui.Muted
import app.obsalin.android.ui.Note
import app.obsalin.android.ui.NumBox
import app.obsalin.android.ui.P
import app.obsalin.android.ui.Page
import app.obsalin.android.ui.Palette
import app.obsalin.android.ui.Section
import app.obsalin.android.ui.Seg
import app.obsalin.android.ui.Strings
import app.obsalin.android.ui.Tag
import app.obsalin.android.ui.TextButton
import app.obsalin.android.ui.TopBar
import app.obsalin.android.ui.dayLabel
import app.obsalin.android.ui.load
import app.obsalin.android.ui.localDate
import app.obsalin.android.ui.num
import app.obsalin.android.ui.parseNum
import app.obsalin.android.ui.round1
import app.obsalin.core.Exercise
import app.obsalin.core.ExerciseFilter
import app.obsalin.core.NextDay
import app.obsalin.core.Plan
import app.obsalin.core.PlanExercise
import app.obsalin.core.PlanInput
import app.obsalin.core.PlanSet
import app.obsalin.core.RecordMode
import app.obsalin.core.TrainingDay

/**
 * Segment bar shared by the active, draft and ended screens; the draft label gains " •" when a
 * draft exists. Tapping the current segment does nothing, and choosing "plan" or leaving "plan"
 * calls `app.go`. Moving between the draft and ended segments calls `app.nav.swap` instead.
 */
@Composable private fun PlanSeg(cur: String, hasDraft: Boolean) {
  val app = LocalApp.current; val t = app.t
  Row(Modifier.padding(bottom = 8.dp), verticalAlignment = Alignment.Top) {
    Seg(listOf("plan" to t("plan.active"), "plan/draft" to t("plan.draft") + if (hasDraft) " •" else "", "plan/ended" to t("plan.ended")), cur, "seg") { k -> if (k != cur) if (k == "plan") app.go("plan") else if (cur == "plan") app.go(k) else app.nav.swap(k) }
  }
}

/**
 * Loads every exercise with a default filter and indexes it by id, rebuilt only when the load
 * result changes. While loading, the map is empty, so lookups miss and callers fall back to the
 * "ex.deleted" label and the WeightReps mode; with duplicate ids the later entry wins.
 */
@Composable private fun exerciseMap(): Map<String, Exercise> {
  val ex by load(topics = setOf("exercises")) { exercises.search(ExerciseFilter()) }
  return remember(ex) { val m = mutableMapOf<String, Exercise>(); (ex?.value ?: emptyList()).forEach { m[it.id] = it }; m }
}

@Composable
fun PlanActive() {
    val app = LocalApp.current
    val t = app.t
    val planState = load(topics = setOf("plans")) { plans.active() }
    val draftState = load(topics = setOf("plans")) { plans.draft() }
    val nextState = load(topics = setOf("plans", "trainings")) { plans.nextDay() }
    // Clear the plan buffer once when the screen is first shown.
    LaunchedEffect(Unit) { PlanBuffer.clear() }
    // `active` is null both while loading and when no plan is active; `planActiveContent` tells
    // these apart through the `Loaded` wrapper.
    val active = planLoadedPlan(planState)?.value
    Page({ planTopBar(t, active, app) }) {
        planActiveContent(active, t, draftState, planState, nextState, app, this)
    }
}

/**
 * A null `Loaded` means the load has not finished, while a `Loaded` holding null means it finished
 * and found no plan.
 */
private fun planLoadedPlan(planState: State<Loaded<Plan?>?>): Loaded<Plan?>? {
    return planState.value
}

private fun draftLoadedPlan(draftState: State<Loaded<Plan?>?>): Loaded<Plan?>? {
    return draftState.value
}

private fun nextLoadedDay(nextState: State<Loaded<NextDay?>?>): Loaded<NextDay?>? {
    return nextState.value
}

@Composable
private fun planTopBar(t: Strings, active: Plan?, app: AppCtx) {
    // The edit action appears only when an active plan exists, since the editor buffers the active
    // plan.
    TopBar(t("tab.plan")) {
        if (active != null) {
            TextButton(t("common.edit")) { app.go("plan/edit") }
        }
    }
}

@Composable
private fun planActiveContent(
    active: Plan?,
    t: Strings,
    draftState: State<Loaded<Plan?>?>,
    planState: State<Loaded<Plan?>?>,
    nextState: State<Loaded<NextDay?>?>,
    app: AppCtx,
    scope: ColumnScope,
) {
    val plan = planLoadedPlan(planState)
    val draft = draftLoadedPlan(draftState)
    // Also tagged "trainings", since which entry comes next depends on trainings as well as plans.
    val next = nextLoadedDay(nextState)
    with(scope) {
        PlanSeg("plan", draft?.value != null)
        // Still loading: only the segment bar is shown.
        if (plan == null) return@with
        if (active != null) {
            // When the next day is unknown, -1 is passed, which matches no day index, so no day
            // gets the "next" tag.
            PlanView(active, next?.value?.index ?: -1)
            Btns {
                Btn(t("plan.aiAdjust"), Modifier.weight(1f), BtnKind.Ghost, testTag = "ai-adjust") {
                    openChatWith(app, t("preset.adjust"))
                }
                Btn(t("plan.edit"), Modifier.weight(1f), testTag = "edit-plan") { app.go("plan/edit") }
            }
        } else {
            // With no active plan, the empty state offers the waiting draft if there is one,
            // otherwise a chat preset to create a plan.
            val hasDraft = draft?.value != null
            Empty(t("train.noPlan"), if (hasDraft) t("plan.draftWaiting") else t("plan.noneHint")) {
                if (hasDraft) Btn(t("plan.viewDraft")) { app.go("plan/draft") }
                else Btn(t("train.chatPlan")) { openChatWith(app, t("preset.plan")) }
            }
        }
    }
}

// ── Plan view ─────────────────────────────────────────────────────────

@Composable
fun PlanView(plan: Plan, nextIndex: Int) {
    val app = LocalApp.current; val t = app.t; val p = LocalPalette.current
    val byId = exerciseMap()
    // Shows the activation date if set, otherwise the creation date, plus the end date only when
    // the plan has ended; `listOfNotNull` drops the missing end, so an active plan shows one date.
    val dates = listOfNotNull(
        plan.activatedAt?.let { t("plan.activatedOn", "d" to dayLabel(localDate(it), t)) }
            ?: t("plan.createdOn", "d" to dayLabel(localDate(plan.createdAt), t)),
        plan.endedAt?.let { t("plan.endedOn", "d" to dayLabel(localDate(it), t)) })
    Column(Modifier.testTag("plan-view")) {
        P(plan.name, size = 22.sp, weight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp))
        // Joins the weekly target and day count with the dates, e.g. target 3, 4 days and one date
        // give "… · date".
        Muted(t("plan.weeklyDays", "n" to plan.weeklyTarget, "d" to plan.days.size) + " · " + dates.joinToString(" · "))
        if (plan.assumptions.isNotEmpty()) Card(highlight = true, tag = "assumptions") {
            P(t("plan.assumptions"), size = 14.sp, weight = FontWeight.SemiBold)
            Muted(plan.assumptions, size = 14.sp)
        }
        plan.days.forEachIndexed { i, day ->
            Card {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    P(day.name, Modifier.weight(1f), weight = FontWeight.SemiBold)
                    // The day at `nextIndex` gets the "next" tag instead of its 1-based "Day n"
                    // label, so index 0 reads as day 1.
                    if (i == nextIndex) Tag(t("plan.next"), p.ok) else Muted(t("plan.dayN", "n" to (i + 1)))
                }
                day.exercises.forEach { ex ->
                    val def = byId[ex.exerciseId]
                    // Rest comes from the first set only; an exercise with no sets shows no rest
                    // suffix.
                    val rest = ex.sets.firstOrNull()?.let { " · " + t("plan.rest", "n" to it.restS) } ?: ""
                    Row(Modifier.fillMaxWidth().padding(top = 6.dp), verticalAlignment = Alignment.Top) {
                        P(def?.name(app.lang) ?: t("ex.deleted"), Modifier.weight(1f), size = 14.sp)
                        // Exercises missing from the library are summarised as WeightReps sets.
                        Muted(setsSummary(ex.sets, def?.recordMode ?: RecordMode.WeightReps, t, app.units) + rest, size = 14.sp)
                    }
                }
            }
        }
    }
}

@Composable
fun PlanDraft() {
    val app = LocalApp.current
    val t = app.t
    val activeState = load(topics = setOf("plans")) { plans.active() }
    val draftState = load(topics = setOf("plans")) { plans.draft() }
    // `d` is read here for the segment dot and the body, while `draftBody` re-reads the wrapper to
    // tell loading apart from no draft.
    val d: Plan? = draftLoaded(draftState)?.value
    Page(
        topBar = { draftTopBar(t) },
    ) {
        draftBody(d, t, draftState, app, activeState, pageScope = this)
    }
}

@Composable
private fun draftTopBar(t: Strings) {
    TopBar(t("tab.plan"))
}

@Composable
private fun draftBody(
    d: Plan?,
    t: Strings,
    draftState: State<Loaded<Plan?>?>,
    app: AppCtx,
    activeState: State<Loaded<Plan?>?>,
    pageScope: ColumnScope,
) {
    with(pageScope) {
        PlanSeg(cur = "plan/draft", hasDraft = d != null)
        // Stops after the segment bar while the draft is still loading.
        draftLoaded(draftState) ?: return@with
        if (d == null) {
            Empty(
                title = t("plan.noDraft"),
                hint = t("plan.noDraftHint"),
            ) {
                Btn(label = t("plan.chatAdjust"), onClick = { openAdjustChat(app, t) })
            }
            return@with
        }
        // If a plan is active, the note also names the plan the draft will replace; otherwise
        // nothing is appended.
        Note(t("plan.draftNote") + (activeLoaded(activeState)?.value?.let {
                t("plan.draftReplaces", "name" to it.name)
            } ?: ""))
        // -1 marks no day as next, because a draft is not being trained yet.
        PlanView(d, nextIndex = -1)
        Btns {
            Btn(
                label = t("plan.deleteDraft"),
                kind = BtnKind.Danger,
                testTag = "delete-draft",
                modifier = Modifier.weight(1f),
                onClick = { confirmDeleteDraft(app, d, t) },
            )
            Btn(
                label = t("card.activate"),
                testTag = "activate-draft",
                modifier = Modifier.weight(1f),
                onClick = { activateDraft(app, d, t) },
            )
        }
    }
}

private fun openAdjustChat(
    app: AppCtx,
    t: Strings,
) {
    openChatWith(app, t("preset.adjust"))
}

/**
 * Deletion runs only from the dialog's delete button, inside `app.run`; the cancel button has no
 * action of its own.
 */
private fun confirmDeleteDraft(
    app: AppCtx,
    d: Plan,
    t: Strings,
) {
    app.dialog(
        DialogSpec(
            title = t("plan.deleteDraft"),
            body = t("plan.deleteHint"),
            buttons =
                listOf(
                    DialogButton(t("common.delete"), danger = true, onClick = {
                        app.run { deleteDraftPlan(d) }
                    }),
                    DialogButton(t("common.cancel"), ghost = true),
                ),
        ),
    )
}

private fun activateDraft(
    app: AppCtx,
    d: Plan,
    t: Strings,
) {
    // Navigation and the toast run inside the task, after the draft has been activated.
    app.run { activateDraftPlan(d, app, t) }
}

/**
 * Reads the state's current value through property delegation, the same as `draftState.value`.
 */
private fun draftLoaded(draftState: State<Loaded<Plan?>?>): Loaded<Plan?>? {
    val draftValue by draftState
    return draftValue
}

private fun activeLoaded(activeState: State<Loaded<Plan?>?>): Loaded<Plan?>? {
    val activeValue by activeState
    return activeValue
}

// `plan/ended` — the list of ended plans.
@Composable
fun PlanEnded() {
    val app = LocalApp.current
    val t = app.t
    val list by load(topics = setOf("plans")) { plans.ended() }
    // The draft is loaded only to decide whether the segment bar shows the draft dot.
    val draft by load(topics = setOf("plans")) { plans.draft() }
    Page({ TopBar(t("tab.plan")) }) {
        PlanSeg("plan/ended", draft?.value != null)
        // Shows only the segment bar until the ended list has loaded.
        val plans = list?.value ?: return@Page
        if (plans.isEmpty()) { Empty(t("plan.noEnded"), t("plan.noEndedHint")); return@Page }
        Group {
            plans.forEach { p ->
                val range = "${p.activatedAt?.let { dayLabel(localDate(it), t) } ?: ""} – ${p.endedAt?.let { dayLabel(localDate(it), t) } ?: ""}"
                Item(p.name, "$range · ${t("plan.weekly", "n" to p.weeklyTarget)}", tag = "ended-item") {
                    app.go("plan/ended/${p.id}")
                }
            }
        }
        Muted(t("plan.endedHint"))
    }
}

// `plan/ended/:id` — a read-only history entry; only delete.
@Composable
fun PlanEndedOne(id: String) {
    val app = LocalApp.current; val t = app.t
    // The load is keyed on `id`, so opening another entry reloads rather than reusing the previous
    // plan.
    val p by load(id, topics = setOf("plans")) { plans.get(id) }
    Page({ TopBar(t("plan.endedOne"), { app.back("plan/ended") }) }) {
        // A null wrapper means still loading; a loaded null value means no plan with this id,
        // shown as "plan.missing".
        val loaded = p ?: return@Page
        val plan = loaded.value
        if (plan == null) { Empty(t("plan.missing")); return@Page }
        PlanView(plan, -1)
        Btn(t("plan.deleteEnded"), Modifier.fillMaxWidth().padding(top = 12.dp),
            BtnKind.Danger, testTag = "delete-ended") {
            app.dialog(DialogSpec(t("plan.deleteEnded"), t("plan.deleteHint"), buttons = listOf(
                DialogButton(t("common.delete"), danger = true, onClick = {
                    // Deleting emits "plans", so every load keyed on it, including the ended
                    // list, refetches.
                    app.run { deleteEndedPlan(id, app) }
                }),
                DialogButton(t("common.cancel"), ghost = true),
            )))
        }
    }
}

/** Fills [PlanBuffer] from the active plan and returns the buffered input and plan id once they belong to it. */
@Composable
private fun planBuffer(): Pair<PlanInput?, String?> {
    // Unlike the other loads here, this one is tagged with no topics.
    val active by load(topics = emptySet()) { plans.active() }
    val a = active?.value
    LaunchedEffect(a?.id) {
        // Only reload the buffer when another plan is active, so local edits are kept.
        if (a != null && PlanBuffer.planId != a.id) {
            PlanBuffer.planId = a.id
            PlanBuffer.input = PlanInput(a.name, a.weeklyTarget, a.assumptions, a.days)
        }
    }
    // Returns nulls until `PlanBuffer.planId` matches the active plan, so the editor never shows
    // input buffered for another plan.
    return if (a != null && PlanBuffer.planId == a.id) PlanBuffer.input to a.id else null to null
}

/** Returns a copy of the list with the item at [from] moved to [to]. */
internal fun <T> List<T>.moved(from: Int, to: Int): List<T> {
    // The item is removed first, so `to` is its index in the final list: [a, b, c].moved(0, 2)
    // gives [b, c] then [b, c, a]. Indexes outside the list throw, so callers only enable moves
    // within bounds.
    val list = toMutableList()
    list.add(to, list.removeAt(from))
    return list
}

@Composable
fun PlanEdit() {
    val app = LocalApp.current
    val t = app.t
    val p = LocalPalette.current
    // Both values are null until the buffer belongs to the loaded active plan.
    val (input, planId) = planBuffer()

    // Discard the edit buffer and return to the plan without saving.
    fun cancel() {
        PlanBuffer.clear()
        app.go("plan")
    }

    Page({
        TopBar(t("plan.edit"), onBack = { cancel() }, actions = {
            // Saving needs the active plan, which only exists once it has loaded.
            TextButton(t("common.save"), enabled = input != null, testTag = "plan-save") {
                // Save does nothing unless both the buffered input and the plan id are present.
                input?.let { i ->
                    planId?.let { id ->
                        app.run { saveEditedPlan(id, i, app, t) }
                    }
                }
            }
        })
    }) {
        // Wait for the active plan rather than rendering empty, then edit it.
        input ?: return@Page
        PlanEditPage(input, t, p, app)
    }
}

@Composable
fun ColumnScope.PlanEditPage(input: PlanInput?, t: Strings, p: Palette, app: AppCtx) {
    // Every control below copies `cur`, the input at this composition, and writes the result back
    // through `set`.
    val cur = input ?: return

    Field(label = t("plan.name")) {
        Input(value = cur.name, onChange = { set(cur.copy(name = it)) }, tag = "plan-name")
    }

    Field(label = t("plan.weeklyTarget")) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weekly target is kept within 1 to 14: minus at 1 stays 1, plus at 14 stays 14.
            Btn(
                label = "−",
                kind = BtnKind.Ghost,
                testTag = "weekly-minus",
            ) { set(cur.copy(weeklyTarget = (cur.weeklyTarget - 1).coerceAtLeast(1))) }
            P(
                cur.weeklyTarget.toString(),
                modifier = Modifier.width(48.dp).testTag("weekly-target"),
                weight = FontWeight.Bold,
                align = TextAlign.Center,
            )
            Btn(
                label = "+",
                kind = BtnKind.Ghost,
                testTag = "weekly-plus",
            ) { set(cur.copy(weeklyTarget = (cur.weeklyTarget + 1).coerceAtMost(14))) }
        }
    }

    Section(title = t("plan.daysRotate"))
    Group { DayRows(cur, p, app, t) }
    Btn(
        label = t("plan.addDay"),
        kind = BtnKind.Ghost,
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        testTag = "add-day",
        icon = Ic.Plus,
    ) {
        // A new day has a blank id, no exercises and a name numbered after the current count, so a
        // plan with 3 days adds "n" = 4.
        val n = cur.days.size + 1
        set(cur.copy(days = cur.days + TrainingDay("", t("plan.newDay", "n" to n), emptyList())))
    }
    Muted(text = t("plan.editHint"), modifier = Modifier.padding(top = 10.dp))
}

/**
 * Replaces the whole buffered input; edits always pass a full copy, never a partial change.
 */
private fun set(next: PlanInput) {
    PlanBuffer.input = next
}

// The day rows of the plan editor: each day's name and exercise count,
// with controls to open, move up or down, and delete it.
@Composable
private fun DayRows(input: PlanInput, p: Palette, app: AppCtx, t: Strings) {
    // Days are addressed by position, so moving a day changes which day a "plan/day/$i" route
    // opens.
    input.days.forEachIndexed { i, day ->
        Row(Modifier.fillMaxWidth().padding(start = 14.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f).clickable { app.go("plan/day/$i") }.padding(vertical = 12.dp).testTag("edit-day")) {
                P(day.name, weight = FontWeight.SemiBold)
                Muted(t("plan.exerciseCount", "n" to day.exercises.size))
            }
            // Up is disabled on the first day and down on the last, keeping `moved` in bounds;
            // delete is disabled while only one day is left, so the editor cannot remove the last
            // day.
            IconButton(Ic.ChevUp, t("common.moveUp"), enabled = i > 0, size = 34.dp) {
                set(input.copy(days = input.days.moved(i, i - 1)))
            }
            IconButton(Ic.ChevDown, t("common.moveDown"), enabled = i < input.days.lastIndex, size = 34.dp) {
                set(input.copy(days = input.days.moved(i, i + 1)))
            }
            IconButton(Ic.Trash, t("common.delete"), enabled = input.days.size > 1, size = 34.dp, testTag = "delete-day") {
                set(input.copy(days = input.days.filterIndexed { idx, _ -> idx != i }))
            }
        }
        HorizontalDivider(color = p.line)
    }
}

@Composable
private fun NumField(
    value: Double?,
    unit: String,
    label: String,
    tag: String,
    onChange: (Double?) -> Unit
) {
    // The typed text is kept locally so partial input such as "12." survives recomposition; the
    // initial text is the value formatted by `num`, or empty for null.
    var text by remember { mutableStateOf(value?.let(::num) ?: "") }
    // Overwrite the typed text only when it no longer matches the outside value.
    LaunchedEffect(value) {
        // Both sides go through `round1` before comparing, so echoes of the user's own typing
        // leave the text alone, while a differing outside value, such as a set replaced in the
        // buffer, resets the text.
        val parsed = parseNum(text)?.let(::round1)
        val real = value?.let(::round1)
        if (parsed != real) text = value?.let(::num) ?: ""
    }
    NumBox(text, {
        text = it
        // Each keystroke forwards the parsed number, which may be null, and the caller decides how
        // to store it.
        onChange(parseNum(it))
    }, unit, label, tag, 56.dp)
}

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
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            when (mode) {
                RecordMode.WeightReps -> {
                    // The weight is stored in kilograms and shown in the user's unit; `u.toW`
                    // converts for display and `u.fromW` converts edits back.
                    val weight = u.toW(set.targetWeightKg)
                    NumField(weight, u.weightUnit, t("set.weight"), "plan-set-weight") {
                        onChange(set.copy(targetWeightKg = it?.let { v -> u.fromW(v) }))
                    }
                }
                else -> Unit
            }
            // Duration sets edit seconds instead of reps; every other mode edits reps, and only
            // WeightReps also edits weight.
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
                // Clearing the rest field stores 60 seconds rather than null.
                onChange(set.copy(restS = it?.toInt() ?: 60))
            }
        }
        IconButton(
            icon = Ic.X,
            desc = t("common.delete"),
            size = 34.dp,
            testTag = "plan-set-remove",
            onClick = onRemove,
        )
    }
}

/** A fresh set of a given mode. */
private fun defaultSet(mode: RecordMode): PlanSet = PlanSet(
    targetReps = if (mode != RecordMode.Duration) 10 else null,
    targetWeightKg = if (mode == RecordMode.WeightReps) 20.0 else null,
    targetDurationS = if (mode == RecordMode.Duration) 60 else null,
    restS = 90,
)

/**
 * A cleared value stores 0, and other values are truncated by `toInt`, so 45.7 becomes 45.
 */
private fun onRestSecondsChanged(onChange: (PlanSet) -> Unit, set: PlanSet, n: Double?) {
    onChange(if (n == null) set.copy(restS = 0) else set.copy(restS = n.toInt()))
}

/** Editing screen for the training day at [index] of the plan being edited. */
@Composable
fun PlanDayEdit(index: Int) {
    val app = LocalApp.current
    val t = app.t
    val p = LocalPalette.current
    // Only the buffered input is used; the day is looked up by position in it.
    val input: PlanInput? = planBuffer().first
    val byId = exerciseMap()
    // `day` is null while the buffer is not ready or when `index` is outside the day list, and
    // then the page shows only its top bar.
    val day: TrainingDay? = input?.days?.getOrNull(index)
    Page(
        topBar = {
            TopBar(
                title = t("plan.editDay"),
                onBack = { app.back("plan/edit") },
                actions = { TextButton(t("common.done"), testTag = "day-done", onClick = { app.back("plan/edit") }) },
            )
        },
    ) {
        PlanDayEditContent(day = day, t = t, app = app, byId = byId, index = index, p = p)
    }
}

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
    if (day == null) return
    Field(t("plan.dayName")) {
        Input(day.name, { planDayEditSetDay(index, day.copy(name = it)) }, tag = "day-name")
    }
    day.exercises.forEachIndexed { i, pe ->
        val info = byId[pe.exerciseId]
        // Exercises missing from the library are edited as WeightReps.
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
                    P(info?.name(app.lang) ?: t("ex.deleted"), weight = FontWeight.SemiBold)
                    // The mode label's string key is built from `mode.wire`.
                    Muted(t("mode.${mode.wire}"), size = 12.sp)
                }
                IconButton(Ic.ChevUp, t("common.moveUp"), i > 0, size = 34.dp) {
                    planDayEditSetDay(index, day.copy(exercises = day.exercises.moved(i, i - 1)))
                }
                IconButton(Ic.ChevDown, t("common.moveDown"), i < day.exercises.lastIndex, size = 34.dp) {
                    planDayEditSetDay(index, day.copy(exercises = day.exercises.moved(i, i + 1)))
                }
                // Unlike days, exercises have no guard on delete, so a day can be left with no
                // exercises.
                IconButton(Ic.Trash, t("common.delete"), size = 34.dp, testTag = "day-exercise-remove") {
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

// The edit actions for a training day: writing a day back to the plan buffer, replacing,
// removing and adding sets, and picking an exercise to append to a day.

/** Write a whole (edited) day back into the buffer. */
private fun planDayEditSetDay(index: Int, d: TrainingDay) {
    // Every day edit funnels through here, replacing the whole day at `index` in the buffer.
    PlanBuffer.setDay(index, d)
}

/** Apply one exercise edit within a day and write it back. */
private fun writeExercise(day: TrainingDay, index: Int, ii: Int, pe: PlanExercise) {
    // Only the exercise at position `ii` is swapped; an `ii` outside the list matches nothing and
    // the day is written back unchanged.
    planDayEditSetDay(index, day.copy(exercises = day.exercises.mapIndexed { i, e -> if (i == ii) pe else e }))
}

/** Replace one set within an exercise block. */
private fun planDayEditSetNext(
    ii: Int, pe: PlanExercise, si: Int, day: TrainingDay, index: Int, next: PlanSet,
) {
    // Only the set at position `si` is replaced; the others keep their order.
    writeExercise(day, index, ii, pe.copy(sets = pe.sets.mapIndexed { i, s -> if (i == si) next else s }))
}

/** Remove one set from an exercise block. */
private fun planDayEditRemoveSet(ii: Int, pe: PlanExercise, si: Int, day: TrainingDay, index: Int) {
    writeExercise(day, index, ii, pe.copy(sets = pe.sets.filterIndexed { i, _ -> i != si }))
}

/** Append a set, cloning the last one (or a default set for the mode) with a cleared id. */
private fun planDayEditAddSet(ii: Int, pe: PlanExercise, mode: RecordMode, day: TrainingDay, index: Int) {
    // The new set copies the last one's targets, e.g. a last set of 8 reps at 60 kg adds another 8
    // at 60 kg. An exercise with no sets gets the mode default: 10 reps and 20 kg for WeightReps,
    // 60 seconds for Duration, with 90 seconds of rest.
    val base = pe.sets.lastOrNull() ?: defaultSet(mode)
    // The clone's id is blanked so the new set never carries the copied set's id.
    writeExercise(day, index, ii, pe.copy(sets = pe.sets + base.copy(id = "")))
}

/** Pick an exercise from the library to append to a day with three default sets. */
private fun planDayEditAddExercise(app: AppCtx, byId: Map<String, Exercise>, index: Int) {
    // The day is read from `PlanBuffer.input` when the pick returns, not captured beforehand, so a
    // day that no longer exists at `index` gets nothing appended.
    startPick(app) { id ->
        val rm = byId[id]?.recordMode ?: RecordMode.WeightReps
        // All three appended sets are this same default set; the new exercise entry gets blank
        // strings for its first and third fields.
        val first = defaultSet(rm)
        PlanBuffer.input?.days?.getOrNull(index)?.let { d ->
            PlanBuffer.setDay(
                index,
                d.copy(exercises = d.exercises + PlanExercise("", id, "", listOf(first, first, first))),
            )
        }
    }
}
