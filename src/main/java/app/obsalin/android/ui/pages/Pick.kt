/*
 * Lets the user search exercises and pick one. The exercise list follows a text query and an
 * optional body-part chip. Tapping a row passes that exercise's id to the callback. startPick only
 * stores a callback in the shared picking state.
 */
package app.obsalin.android.ui.pages

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import app.obsalin.android.ui.AppCtx
import app.obsalin.android.ui.Chip
import app.obsalin.android.ui.Chips
import app.obsalin.android.ui.Group
import app.obsalin.android.ui.Input
import app.obsalin.android.ui.Item
import app.obsalin.android.ui.Page
import app.obsalin.android.ui.TopBar
import app.obsalin.android.ui.load
import app.obsalin.android.ui.LocalApp
import app.obsalin.core.ExerciseFilter
import app.obsalin.core.Rules

/**
 * Open the picker and hand the chosen exercise id to [onPick].
 */
fun startPick(app: AppCtx, onPick: (String) -> Unit) {
    // Only assigns the callback; nothing is called here.
    app.picking.value = onPick
}

@Composable
fun PickPage(onClose: () -> Unit, onPick: (String) -> Unit) {
    val app = LocalApp.current; val t = app.t
    // A null part means the "All" chip is selected and no body-part filter is applied.
    var q by remember { mutableStateOf("") }; var part by remember { mutableStateOf<String?>(null) }
    // Reloads when q or part changes. It keeps at most the first 200 matches. list stays null
    // until the first load gives a value, so nothing is listed before then.
    val list by load(q, part, topics = setOf("exercises")) { exercises.search(ExerciseFilter(query = q, bodyPart = part)).take(200) }
    Page(
        topBar = { TopBar(t("pick.title"), onClose) },
        content = {
            Input(q, { q = it }, ph = t("ex.search"), tag = "pick-search")
            Chips { Chip(t("common.all"), part == null) { part = null }; Rules.BODY_PARTS.forEach { s ->
                Chip(t("part.$s"), part == s) { part = s } } }
            Group { list?.value?.forEach { e ->
                Item(e.name(app.lang), "${t("part.${e.bodyPart}")} · ${t("equip.${e.equipment}")} · ${t("mode.${e.recordMode.wire}")}", tag = "pick-item") { onPick(e.id) }
            } }
        })
}
