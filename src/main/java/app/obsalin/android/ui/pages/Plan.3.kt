package app.obsalin.android.ui.pages

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import app.obsalin.android.ui.Btn
import app.obsalin.android.ui.BtnKind
import app.obsalin.android.ui.Btns
import app.obsalin.android.ui.Empty
import app.obsalin.android.ui.LocalApp
import app.obsalin.android.ui.Page
import app.obsalin.android.ui.load

@Composable
private fun PlanActive() {
    val app = LocalApp.current
    val t = app.t
    val plan by load(tags = setOf("plans")) { plans.active() }
    val draft by load(tags = setOf("plans")) { plans.draft() }
    // Also tagged "logs", since which entry comes next depends on logs as well as plans.
    val next by load(tags = setOf("plans", "logs")) { nextPlanned() }
    val active = plan?.value
    Page({ activeHeader(t) }) {
        // The draft flag depends only on the draft load, so it can appear before the active plan
        // has loaded.
        PlanSeg("plan", draft?.value != null)
        // Still loading: only the segment bar is shown.
        if (plan == null) return@Page
        if (active != null) {
            // -1 means there is no next planned entry, including while that load is still pending.
            PlanView(active, next?.value?.index ?: -1)
            Btns {
                Btn(t("plan.aiAdjust"), Modifier.weight(1f), BtnKind.Ghost, test = "ai-adjust") {
                    openChatWith(app, t("preset.adjust"))
                }
                Btn(t("plan.edit"), Modifier.weight(1f), test = "edit-plan") { app.go("plan/edit") }
            }
        } else {
            val hasDraft = draft?.value != null
            // With no active plan, a waiting draft is offered before starting a new plan in chat.
            Empty(t("train.noPlan"), if (hasDraft) t("plan.draftWaiting") else t("plan.noneHint")) {
                if (hasDraft) Btn(t("plan.viewDraft")) { app.go("plan/draft") }
                else Btn(t("train.chatPlan")) { openChatWith(app, t("preset.plan")) }
            }
        }
    }
}

@Composable
fun PlanDraft() {
    val app = LocalApp.current
    val t = app.t
    val draft by load(tags = setOf("plans")) { plans.draft() }
    val active by load(tags = setOf("plans")) { plans.active() }
    val d = draft?.value
    Page({ draftHeader(t) }) { draftBody(d, t, draft, app, active) }
}
