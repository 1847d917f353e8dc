/*
 * Lists the stored trainings except the one in progress, each row opening its detail, and the top
 * bar leads to backfilling a past training. Rows keep the order that trainings.all() returns.
 */
package app.obsalin.android.ui.pages

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import app.obsalin.android.ui.Empty
import app.obsalin.android.ui.Group
import app.obsalin.android.ui.LocalApp
import app.obsalin.android.ui.Page
import app.obsalin.android.ui.TextButton
import app.obsalin.android.ui.TopBar
import app.obsalin.android.ui.load
import app.obsalin.core.TrainingStatus

// `train/history` — every saved training, newest first.
@Composable
fun TrainHistory() {
    val app = LocalApp.current; val t = app.t
    val all by load(topics = setOf("trainings")) { trainings.all() }
    Page({
        TopBar(t("history.title"), { app.back("train") }) {
            TextButton(t("train.backfill"), testTag = "backfill") { app.go("train/backfill") }
        }
    }) {
        // The one in progress is on its own page.
        val list = all?.value?.filter { it.status != TrainingStatus.InProgress } ?: return@Page
        // A history holding only the in-progress training counts as empty here.
        if (list.isEmpty()) { Empty(t("train.none"), t("history.emptyHint")); return@Page }
        Group { list.forEach { TrainingItem(it) } }
    }
}
