package app.obsalin.android.ui.pages

import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.obsalin.android.ui.BtnKind
import app.obsalin.android.ui.Btn
import app.obsalin.android.ui.Btns
import app.obsalin.android.ui.Muted
import app.obsalin.android.ui.P
import app.obsalin.android.ui.Tag
import app.obsalin.android.ui.load
import app.obsalin.android.ui.localApp
import app.obsalin.android.ui.localPalette
import app.obsalin.core.Part
import app.obsalin.core.PlanStatus

// Shows the card that lists a draft training plan: it loads the plan,
// shows its name, weekly target and days, and offers the view and activate actions.
@Composable
private fun DraftCardView(card: Part.DraftCard) {
    val app = localApp.current

    val t = app.t

    val p = localPalette.current

    val loaded by
        load(arrayOf<Any?>(card.planId), setOf("plans")) { plans.get(card.planId) }

    // loaded is null only while loading; a loaded result whose value is null means the plan no
    // longer exists. The when below depends on this difference.
    val plan = loaded?.value

    // Falls back to the name stored on the card, so a title still shows while loading and after
    // the plan is gone.
    val name = plan?.name ?: card.name

    Column(

        modifier =
            Modifier.fillMaxWidth()
                .padding(bottom = 10.dp)
                .clip(RoundedCornerShape(16.dp))
                .border(1.dp, p.line, RoundedCornerShape(16.dp))
                .padding(horizontal = 14.dp, vertical = 12.dp)

                .testTag("draft-card")
    ) {

        Row(verticalAlignment = Alignment.CenterVertically) {
            Tag(t("card.draft"), p.link)

            Spacer(Modifier.weight(1f))

            // This flag comes from the card itself, so it shows even before the plan loads.
            if (card.replaced) Muted(t("card.replaced"))
        }

        P(name, Modifier.padding(top = 12.dp), fontWeight = FontWeight.SemiBold)

        if (plan != null) {
            // The weekly target fills "n" and the number of plan days fills "d".
            Muted(t("plan.weeklyDays", "n" to plan.weeklyTarget, "d" to plan.days.size))

            Row(
                modifier =
                    Modifier.padding(vertical = 8.dp).horizontalScroll(rememberScrollState()),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) { for (d in plan.days) Tag(d.name) }
        }

        when {
            // Still loading: no status is shown.
            loaded == null -> {}

            // The load has finished but found no plan for card.planId.
            plan == null -> Tag(t("card.draftGone"))

            // Only a plan still in Draft status offers the view and activate actions.
            plan.status == PlanStatus.Draft ->
                Btns {
                    Btn(
                        t("card.view"),
                        Modifier.weight(1f),
                        kind = BtnKind.Ghost,
                        onClick = { app.go("plan/draft") },
                        enabled = true,
                        testTag = "draft-view"
                    )

                    Btn(
                        t("card.activate"),
                        Modifier.weight(1f),
                        onClick = {
                            app.run {
                                plans.activate(card.planId)
                                // The toast is raised after activate in the same block.
                                app.toast(t("card.activated"))
                            }
                        },
                        enabled = true,
                        testTag = "draft-activate"
                    )
                }
            // An already-handled draft shows its final state: activated or ended.
            else ->
                Box(modifier = Modifier.padding(top = 12.dp), contentAlignment = Alignment.TopStart) {
                    // Every status other than Draft and Active is shown as ended, with no tint.
                    Tag(
                        if (plan.status == PlanStatus.Active) t("card.activated") else t("card.ended"),
                        tint = if (plan.status == PlanStatus.Active) p.ok else null
                    )
                }
        }
    }
}
