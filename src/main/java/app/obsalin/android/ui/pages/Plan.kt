package app.obsalin.android.ui.pages

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.obsalin.android.ui.Seg
import app.obsalin.android.ui.load
import app.obsalin.android.ui.localApp

@Composable fun PlanPage() {
  val d by load(PLAN) { it.planStore.current() }
  Header(t("plan.title"), "plan.active", "plan", noBack = true)
  PlanSeg("plan", false)
  StateBox(d) { p ->
    val plan = p?.plan ?: return@StateBox EmptyState(t("plan.noPlan"), t("plan.noPlanHint"), actions = { Btn(t("plan.createPlan"), onClick = { go("plan/new") }) })
    val map = exerciseMap()
    Btn(t("plan.reset"), variant = "secondary", onClick = {
      if (confirm(t("common.confirm"), t("plan.reset"), t("common.confirm"))) runAction(successMsg = t("plan.reset")) { it.planStore.reset() }
    })
    WorkoutTargetsCard()
    PlanCard(plan, map, mode = "active", reason = t("plan.reason"))
    // The end button is hidden once the state label is "completed".
    if (plan.state.label != "completed") Btn(t("plan.end"), variant = "secondary", onClick = {
      if (confirm(t("common.confirm"), t("plan.end"), t("common.confirm"))) runAction(successMsg = t("plan.end")) { it.planStore.end() }
    })
  }
}

@Composable private fun PlanSeg(cur: String, hasDraft: Boolean) {
  val app = localApp.current; val t = app.t
  Row(Modifier.padding(bottom = 8.dp), verticalAlignment = Alignment.Top) {
    // Picking the current tab does nothing. "plan" always goes through go, and so does leaving
    // "plan". Moving between draft and ended calls nav.swap instead.
    Seg(listOf("plan" to t("plan.active"), "plan/draft" to t("plan.draft") + if (hasDraft) " •" else "", "plan/ended" to t("plan.ended")), cur, "seg") { k -> if (k != cur) if (k == "plan") app.go("plan") else if (cur == "plan") app.go(k) else app.nav.swap(k) }
  }
}

@Composable private fun exerciseMap(): Map<String, app.obsalin.core.Exercise> {
  val ex by load(arrayOf(), setOf("exercises")) { it.exercises.search(app.obsalin.core.ExerciseFilter()) }
  // A null load gives an empty map. A later exercise with the same id replaces an earlier one. The
  // map is rebuilt only when ex changes.
  return remember(ex) { val m = mutableMapOf<String, app.obsalin.core.Exercise>(); (ex?.value ?: emptyList()).forEach { m[it.id] = it }; m }
}
