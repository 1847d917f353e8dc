package app.obsalin.android.ui.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.obsalin.android.ui.AppCtx
import app.obsalin.android.ui.Btn
import app.obsalin.android.ui.BtnKind
import app.obsalin.android.ui.Btns
import app.obsalin.android.ui.DialogButton
import app.obsalin.android.ui.DialogSpec
import app.obsalin.android.ui.Empty
import app.obsalin.android.ui.Loaded
import app.obsalin.android.ui.Note
import app.obsalin.android.ui.Page
import app.obsalin.android.ui.Strings
import app.obsalin.android.ui.TopBar
import app.obsalin.android.ui.load
import app.obsalin.android.ui.localApp
import app.obsalin.core.Plan

@Composable
fun PlanDraft() {
    val app = localApp.current
    val t = app.t
    val activeDelegate = load(keys = setOf("plans")) { core -> core.plans.active() }
    val draftDelegate = load(keys = setOf("plans")) { core -> core.plans.draft() }
    // d is null both while loading and when no draft exists, so hasDraft stays false until a draft
    // actually arrives.
    val d: Plan? = draftLoaded(draftDelegate)?.value
    Page(
        topBar = { draftTopBar(t) },
        ready = false,
    ) {
        draftBody(d, t, draftDelegate, app, activeDelegate, pageScope = this)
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
    draftDelegate: State<Loaded<Plan>?>,
    app: AppCtx,
    activeDelegate: State<Loaded<Plan>?>,
    pageScope: ColumnScope,
) {
    with(pageScope) {
        PlanSeg(cur = "plan/draft", hasDraft = d != null)
        // A null Loaded means the draft is still loading, so nothing below the segment control
        // renders yet. A Loaded holding null means there is no draft, which shows the empty state.
        draftLoaded(draftDelegate) ?: return@with
        if (d == null) {
            Empty(
                title = t("plan.noDraft"),
                hint = t("plan.noDraftHint"),
            ) {
                Btn(label = t("plan.chatAdjust"), onClick = { openAdjustChat(app, t) })
            }
            return@with
        }
        // The replaces suffix is added only once the active plan has loaded and exists; otherwise
        // an empty string is appended.
        Note(t("plan.draftNote") + (activeLoaded(activeDelegate)?.value?.let {
                t("plan.draftReplaces", "name" to it.name)
            } ?: ""))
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

private fun confirmDeleteDraft(
    app: AppCtx,
    d: Plan,
    t: Strings,
) {
    // The draft is deleted only from the danger button, and the id is captured when the dialog
    // opens.
    app.dialog(
        DialogSpec(
            title = t("plan.deleteDraft"),
            body = t("plan.deleteHint"),
            buttons =
                listOf(
                    DialogButton(t("common.delete"), danger = true, onClick = {
                        app.run { core -> core.plans.draftDelete(d.id) }
                    }),
                    DialogButton(t("common.cancel"), cancel = true),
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
    app.run { core ->
        core.plans.draftActivate(d.id, todayKey())
        app.goto(Route.Today)
        app.toast(t("act.editSaved"))
    }
}

/**
 * Reading the State here during composition makes the caller recompose when the loaded value
 * changes.
 */
private fun draftLoaded(draftDelegate: State<Loaded<Plan>?>): Loaded<Plan>? {
    val draftValue by draftDelegate
    return draftValue
}

private fun activeLoaded(activeDelegate: State<Loaded<Plan>?>): Loaded<Plan>? {
    val activeValue by activeDelegate
    return activeValue
}

@Composable
fun PlanEnded() {
    val app = localApp.current
    val t = app.t
    val listDelegate = load(keys = setOf("plans")) { core -> core.plans.ended() }
    val draftDelegate = load(keys = setOf("plans")) { core -> core.plans.draft() }
    Page(
        topBar = { endedTopBar(t) },
    ) {
        endedBody(t, draftDelegate, listDelegate, app, pageScope = this)
    }
}

@Composable
private fun endedTopBar(t: Strings) {
    TopBar(
        resultDelegate = null,
        title = t("plan.ended"),
        badge = null,
    )
}

@Composable
private fun endedBody(
    t: Strings,
    draftDelegate: State<Loaded<Plan>?>,
    listDelegate: State<Loaded<List<Plan>>?>,
    app: AppCtx,
    pageScope: ColumnScope,
) {
    with(pageScope) {
        PlanSeg(cur = "plan/ended", hasDraft = draftLoaded(draftDelegate)?.value != null)
        Note(t("plan.endedNote"))
        // A list that has not loaded yet counts as empty, so the no-ended message shows until data
        // arrives.
        val arr = listDelegate.value?.value.orEmpty()
        if (arr.isEmpty()) {
            Empty(title = t("plan.noEnded"))
            return@with
        }
        arr.forEach { p ->
            Row(
                modifier =
                    Modifier
                        .clickable { app.goto(Route.PlanEndedDetail(p.id)) }
                        .background(Ink4)
                        .padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    T(p.name, size = 13)
                    T("${p.weeks}" + t("plan.viewWeeks") + humanDate(p.start), size = 11, tone = Tones.muted)
                    T(
                        p.endedAt?.let { t("plan.endAt", "time" to it.slice(0..9)) }
                            ?: t("plan.ran", "n" to p.weeks),
                        size = 11,
                        tone = Tones.muted,
                    )
                }
                T("›", size = 14, tone = Tones.dim)
            }
        }
    }
}

@Composable
fun PlanEndedDetail(id: String) {
    val app = localApp.current
    val t = app.t
    val planDelegate = load(keys = setOf("plans")) { core -> core.plans.byId(id) }
    Page(
        topBar = {
            TopBar(
                resultDelegate = planLoaded(planDelegate),
                title = planLoaded(planDelegate)?.value?.name ?: t("plan.planTitle"),
                sub = planLoaded(planDelegate)?.value?.let { t("plan.ran", "n" to it.weeks) } ?: "",
                onBack = { app.goto(Route.PlanEnded) },
                backLabel = t("plan.ended"),
                badge = null,
            )
        },
        ready = false,
    ) {
        with(this) {
            // Nothing renders until the plan has loaded, and nothing renders if byId yields null.
            val p = planLoaded(planDelegate)?.value ?: return@with

            T(p.name, tone = Tones.accent)
            Spacer(Modifier.padding(vertical = 4.dp))
            // This uses the same ten-character cut of endedAt as the ended list, and falls back to
            // the not-ended text when endedAt is null.
            T(
                "${humanDate(p.start)} → ${
                    p.endedAt?.let { t("plan.endAt", "time" to it.slice(0..9)) } ?: t("plan.notEnded")
                }",
                tone = Tones.muted,
            )
            PlanView(p, nextIndex = -1)
        }
    }
}

@Composable
private fun planLoaded(planDelegate: State<Loaded<Plan?>?>): Loaded<Plan?>? {
    val planValue by planDelegate
    return planValue
}
