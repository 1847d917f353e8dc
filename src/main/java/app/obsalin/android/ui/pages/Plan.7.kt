package app.obsalin.android.ui.pages

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.obsalin.android.ui.AppCtx
import app.obsalin.android.ui.BtnKind
import app.obsalin.android.ui.Ic
import app.obsalin.android.ui.Palette
import app.obsalin.android.ui.Strings
import app.obsalin.android.ui.Btn
import app.obsalin.android.ui.Field
import app.obsalin.android.ui.Group
import app.obsalin.android.ui.Input
import app.obsalin.android.ui.Muted
import app.obsalin.android.ui.P
import app.obsalin.android.ui.Section
import app.obsalin.core.PlanInput
import app.obsalin.core.TrainingDay

@Composable
fun ColumnScope.PlanEditPage(input: PlanInput?, t: Strings, p: Palette, app: AppCtx) {
    // With a null input the page renders nothing.
    val cur = input ?: return

    Field(label = t("plan.name")) {
        Input(value = cur.name, onChange = { setPlanInput(cur.copy(name = it)) }, testTag = "plan-name")
    }

    Field(label = t("plan.weeklyTarget")) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Minus never goes below 1, so pressing it at 1 writes 1 again.
            Btn(
                label = "−",
                kind = BtnKind.Ghost,
                cta = true,
                testTag = "weekly-minus",
            ) { setPlanInput(cur.copy(weeklyTarget = (cur.weeklyTarget - 1).coerceAtLeast(1))) }
            P(
                cur.weeklyTarget.toString(),
                modifier = Modifier.width(48.dp).testTag("weekly-target"),
                weight = FontWeight.Bold,
                align = TextAlign.Center,
            )
            // Plus stops at 14, so pressing it at 14 writes 14 again.
            Btn(
                label = "+",
                kind = BtnKind.Ghost,
                cta = true,
                testTag = "weekly-plus",
            ) { setPlanInput(cur.copy(weeklyTarget = (cur.weeklyTarget + 1).coerceAtMost(14))) }
        }
    }

    Section(title = t("plan.daysRotate"))
    Group { planEditDays(cur, p, app, t) }
    Btn(
        label = t("plan.addDay"),
        kind = BtnKind.Ghost,
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        testTag = "add-day",
        leadingIcon = Ic.Plus,
    ) {
        // The new day's number is one past the current count, so with 3 days the label gets n = 4.
        // The day is appended at the end of the list.
        val n = cur.days.size + 1
        setPlanInput(cur.copy(days = cur.days + TrainingDay("", t("plan.newDay", "n" to n), emptyList())))
    }
    Muted(text = t("plan.editHint"), modifier = Modifier.padding(top = 10.dp))
}

/**
 * Each edit stores a whole new PlanInput in PlanBuffer, copied from the cur seen in this
 * composition.
 */
private fun setPlanInput(next: PlanInput) {
    PlanBuffer.setInput(next)
}
