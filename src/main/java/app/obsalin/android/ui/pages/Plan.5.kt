package app.obsalin.android.ui.pages

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.obsalin.android.ui.BtnKind
import app.obsalin.android.ui.Btn
import app.obsalin.android.ui.DialogButton
import app.obsalin.android.ui.DialogSpec
import app.obsalin.android.ui.Empty
import app.obsalin.android.ui.Group
import app.obsalin.android.ui.Item
import app.obsalin.android.ui.Muted
import app.obsalin.android.ui.Page
import app.obsalin.android.ui.Strings
import app.obsalin.android.ui.TopBar
import app.obsalin.android.ui.dayLabel
import app.obsalin.android.ui.localDate
import app.obsalin.android.ui.localApp
import app.obsalin.android.ui.load

// `plan/ended` — the list of ended plans.
@Composable
fun PlanEnded(t: Strings) {
    val app = localApp.current
    val list by load(invalidateOn = setOf("plans")) { plans.ended() }
    val draft by load(invalidateOn = setOf("plans")) { plans.draft() }
    Page({ TopBar(t("tab.plan")) }) {
        // Drawn before the list check so the segment shows even while loading; the draft flag
        // comes from a separate load and stays false until it resolves.
        PlanSeg("plan/ended", draft?.value != null)
        val plans = list?.value ?: return@Page
        if (plans.isEmpty()) { Empty(t("plan.noEnded"), t("plan.noEndedHint")); return@Page }
        Group {
            plans.forEach { p ->
                val range = "${p.activatedAt?.localDate()?.dayLabel(t) ?: ""} – ${p.endedAt?.localDate()?.dayLabel(t) ?: ""}"
                Item(p.name, "$range · ${t("plan.weekly", "n" to p.weeklyTarget)}", tid = "ended-item") {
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
    val app = localApp.current; val t = app.t
    val p by load(id, invalidateOn = setOf("plans")) { plans.get(id) }
    Page({ TopBar(t("plan.endedOne"), { app.back("plan/ended") }) }) {
        // A null p means the load has not finished yet, so only the bar shows; a null value means
        // no plan has this id.
        val loaded = p ?: return@Page
        val plan = loaded.value
        if (plan == null) { Empty(t("plan.missing")); return@Page }
        PlanView(plan, -1)
        Btn(t("plan.deleteEnded"), Modifier.fillMaxWidth().padding(top = 12.dp),
            BtnKind.Danger, tid = "delete-ended") {
            app.dialog(DialogSpec(t("plan.deleteEnded"), t("plan.deleteHint"), buttons = listOf(
                DialogButton(t("common.delete"), danger = true, onClick = {
                    if (it == "delete") app.catching {
                        // Delete first, then invalidate "plans" so every load keyed on it,
                        // including the ended list, refetches before going back to it.
                        core.plans.delete(id)
                        invalidate("plans")
                        back("plan/ended")
                    }
                }),
                DialogButton(t("common.cancel"), cancel = true),
            )))
        }
    }
}
