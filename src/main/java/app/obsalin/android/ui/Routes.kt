/*
 * Maps a route string to the one page composable it names. The fragment and query are stripped,
 * and the path is split on slashes. The first segment picks the section, and the second and third
 * segments pick a sub-page or pass an id. A missing or unrecognised segment falls back to that
 * section's default page, and an unknown root falls back to ChatPage with no id.
 */
package app.obsalin.android.ui

import androidx.compose.runtime.Composable
import app.obsalin.android.ui.pages.AboutPage
import app.obsalin.android.ui.pages.ChatPage
import app.obsalin.android.ui.pages.ConversationsPage
import app.obsalin.android.ui.pages.FeedbackPage
import app.obsalin.android.ui.pages.LanguagePage
import app.obsalin.android.ui.pages.ModelAddPage
import app.obsalin.android.ui.pages.ExerciseDetail
import app.obsalin.android.ui.pages.ExerciseEdit
import app.obsalin.android.ui.pages.ExercisesPage
import app.obsalin.android.ui.pages.MemoryPage
import app.obsalin.android.ui.pages.ModelsPage
import app.obsalin.android.ui.pages.MePage
import app.obsalin.android.ui.pages.PresetsPage
import app.obsalin.android.ui.pages.ProfilePage
import app.obsalin.android.ui.pages.DataPage
import app.obsalin.android.ui.pages.RemindersPage
import app.obsalin.android.ui.pages.PlanActive
import app.obsalin.android.ui.pages.PlanDayEdit
import app.obsalin.android.ui.pages.PlanDraft
import app.obsalin.android.ui.pages.PlanEdit
import app.obsalin.android.ui.pages.PlanEnded
import app.obsalin.android.ui.pages.PlanEndedOne
import app.obsalin.android.ui.pages.SetupGoal
import app.obsalin.android.ui.pages.SetupModel
import app.obsalin.android.ui.pages.SetupProfile
import app.obsalin.android.ui.pages.SetupWelcome
import app.obsalin.android.ui.pages.StatsPage
import app.obsalin.android.ui.pages.WeightPage
import app.obsalin.android.ui.pages.Backfill
import app.obsalin.android.ui.pages.TrainActive
import app.obsalin.android.ui.pages.TrainDetail
import app.obsalin.android.ui.pages.TrainHistory
import app.obsalin.android.ui.pages.TrainHome
import app.obsalin.android.ui.pages.TrainSummary

/**
 * Every branch below calls exactly one page composable, so each route renders one page.
 */
@Composable
fun RouteView(route: String) {
    // The fragment is cut before the query, so "chat/5?x=1#y" and "chat/5#y?x" both become
    // ["chat", "5"].
    val parts = route.substringBefore('#').substringBefore('?').split("/")
    // split always returns at least one element, so this is safe even for "", which falls through
    // to ChatPage(null).
    val root = parts[0]
    // Missing segments become null. A trailing slash, as in "train/", yields "" instead, which
    // matches no sub-page and reaches the else branch.
    val arg = parts.getOrNull(1)
    val arg2 = parts.getOrNull(2)
    // "plan/day/x" with a non-numeric x opens PlanDayEdit(0). "chat/new" and "exercise-edit/new"
    // pass null, just as a missing id does.
    when (root) {
        "chat" -> ChatPage(if (arg != null && arg != "new") arg else null)
        "setup" -> when (arg) {
            "profile" -> SetupProfile(); "goal" -> SetupGoal()
            "model" -> SetupModel(); else -> SetupWelcome()
        }
        "plan" -> when (arg) {
            "edit" -> PlanEdit()
            "draft" -> PlanDraft()
            "ended" -> if (arg2 != null) PlanEndedOne(arg2) else PlanEnded()
            "day" -> if (arg2 != null) PlanDayEdit(arg2.toIntOrNull() ?: 0) else PlanActive()
            else -> PlanActive()
        }
        "train" -> when (arg) {
            "history" -> TrainHistory()
            "active" -> TrainActive()
            "backfill" -> Backfill()
            "detail" -> arg2?.let { TrainDetail(it) } ?: TrainHome()
            "summary" -> arg2?.let { TrainSummary(it) } ?: TrainHome()
            else -> TrainHome()
        }
        "exercises" -> ExercisesPage()
        "exercise-edit" -> ExerciseEdit(arg?.takeIf { it != "new" })
        "exercise" -> arg?.let { ExerciseDetail(it) } ?: ExercisesPage()
        "me" -> MePage()
        "models" -> ModelsPage()
        "conversations" -> ConversationsPage()
        "profile" -> ProfilePage()
        "stats" -> StatsPage()
        "weight" -> WeightPage()
        "memory" -> MemoryPage()
        "language" -> LanguagePage()
        "model-add" -> ModelAddPage()
        "presets" -> PresetsPage()
        "reminders" -> RemindersPage()
        "data" -> DataPage()
        "about" -> AboutPage()
        "feedback" -> FeedbackPage()
        else -> ChatPage(null)
    }
}
