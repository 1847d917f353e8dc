package app.obsalin.android.ui.pages

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.obsalin.android.ui.Card
import app.obsalin.android.ui.Muted
import app.obsalin.android.ui.P
import app.obsalin.android.ui.Tag
import app.obsalin.android.ui.dayLabel
import app.obsalin.android.ui.localApp
import app.obsalin.android.ui.localDate
import app.obsalin.android.ui.localPalette
import app.obsalin.core.Plan
import app.obsalin.core.RecordMode

// ── Plan view ─────────────────────────────────────────────────────────

@Composable
fun PlanView(plan: Plan, nextIndex: Int) {
    val app = localApp.current; val t = app.t; val p = localPalette.current
    val byId = exerciseMap()
    // Subtitle dates: the activation date if the plan was activated, otherwise the creation date,
    // plus the end date only when set, so the joined text has one or two parts.
    val dates = listOfNotNull(
        plan.activatedAt?.let { t("plan.activatedOn", "d" to dayLabel(localDate(it), t)) ?: t("plan.createdOn", "d" to dayLabel(localDate(plan.createdAt), t)) }
            ?: t("plan.createdOn", "d" to dayLabel(localDate(plan.createdAt), t)),
        plan.endedAt?.let { t("plan.endedOn", "d" to dayLabel(localDate(it), t)) })
    Column(Modifier.testTag("plan-view")) {
        P(plan.name, size = 22.sp, weight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp))
        Muted(t("plan.weeklyDays", "n" to plan.weeklyTarget, "d" to plan.days.size) + " · " + dates.joinToString(" · "))
        if (plan.assumptions.isNotEmpty()) Card(highlight = true, tag = "assumptions") {
            P(t("plan.assumptions"), size = 14.sp, weight = FontWeight.SemiBold)
            Muted(plan.assumptions, size = 14.sp)
        }
        plan.days.forEachIndexed { i, day ->
            Card {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    P(day.name, Modifier.weight(1f), weight = FontWeight.SemiBold)
                    // Only the day at nextIndex gets the "next" tag in place of its number; an
                    // index outside the list tags none. Day numbers are 1-based.
                    if (i == nextIndex) Tag(t("plan.next"), p.ok) else Muted(t("plan.dayN", "n" to (i + 1)))
                }
                day.exercises.forEach { ex ->
                    val def = byId[ex.exerciseId]
                    // Rest is read from the first set only; an exercise with no sets shows no rest
                    // suffix.
                    val rest = ex.sets.firstOrNull()?.let { " · " + t("plan.rest", "n" to it.restS) } ?: ""
                    Row(Modifier.fillMaxWidth().padding(top = 6.dp), verticalAlignment = Alignment.Top) {
                        // Exercises whose id is no longer in the map show a "deleted" label
                        // instead of a name.
                        P(def?.name(app.lang) ?: t("ex.deleted"), Modifier.weight(1f), size = 14.sp)
                        // Without a definition the sets are summarised as weight and reps.
                        Muted(ex.sets.setsSummary(def?.recordMode ?: RecordMode.WeightReps, t, app.units) + rest, size = 14.sp)
                    }
                }
            }
        }
    }
}
