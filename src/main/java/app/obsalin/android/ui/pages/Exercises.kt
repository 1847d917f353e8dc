/*
 * Three Compose screens for the exercise library: a filtered search list, a read-only detail view,
 * and a create-or-edit form. The list keeps its query and three optional filters in remembered
 * state and hands them to load, which runs exercises.search again whenever one of them changes or
 * the "exercises" topic is signalled. Saving and deleting call changed("exercises") with that same
 * topic, so loaded lists pick up the change. The form is held as an ExForm: formOf fills it from a
 * stored exercise, and draftOf turns it back into an ExerciseDraft for saving.
 */
package app.obsalin.android.ui.pages

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.obsalin.android.ui.Btn
import app.obsalin.android.ui.BtnKind
import app.obsalin.android.ui.Btns
import app.obsalin.android.ui.Chip
import app.obsalin.android.ui.Chips
import app.obsalin.android.ui.DialogButton
import app.obsalin.android.ui.DialogSpec
import app.obsalin.android.ui.Empty
import app.obsalin.android.ui.ErrBox
import app.obsalin.android.ui.Field
import app.obsalin.android.ui.Group
import app.obsalin.android.ui.Ic
import app.obsalin.android.ui.IconButton
import app.obsalin.android.ui.Input
import app.obsalin.android.ui.Item
import app.obsalin.android.ui.LocalApp
import app.obsalin.android.ui.Muted
import app.obsalin.android.ui.Note
import app.obsalin.android.ui.P
import app.obsalin.android.ui.Page
import app.obsalin.android.ui.Section
import app.obsalin.android.ui.Seg
import app.obsalin.android.ui.Tag
import app.obsalin.android.ui.TextButton
import app.obsalin.android.ui.TopBar
import app.obsalin.android.ui.load
import app.obsalin.core.DuplicateCheck
import app.obsalin.core.Exercise
import app.obsalin.core.ExerciseDraft
import app.obsalin.core.ExerciseFilter
import app.obsalin.core.ExerciseSource
import app.obsalin.core.RecordMode
import app.obsalin.core.Rules
import kotlinx.coroutines.delay

// Exercise library: search with filters, detail, and the custom exercise form.

@Composable
fun ExercisesPage() {
    val app = LocalApp.current
    val t = app.t
    // The filter state is remembered only, so it resets whenever this page leaves composition. A
    // null part, equipment or source means no filter on that field.
    var q by remember { mutableStateOf("") }
    var part by remember { mutableStateOf<String?>(null) }
    var equip by remember { mutableStateOf<String?>(null) }
    var source by remember { mutableStateOf<ExerciseSource?>(null) }
    var more by remember { mutableStateOf(false) }
    // The query and the three filters are the reload keys, so every keystroke or chip tap starts a
    // new search.
    val list by load(q, part, equip, source, topics = setOf("exercises")) {
        exercises.search(ExerciseFilter(q, part, equip, source))
    }
    Page({
        TopBar(t("me.exercises"), { app.back("me") }) {
            IconButton(Ic.Plus, t("ex.add"), testTag = "exercise-add") { app.go("exercise-edit/new") }
        }
    }) {
        Input(q, { q = it }, ph = t("ex.search"), tag = "exercise-search")
        Chips {
            Chip(t("common.all"), part == null) { part = null }
            Rules.BODY_PARTS.forEach { s -> Chip(t("part.$s"), part == s, "part-$s") { part = s } }
        }
        TextButton(t("ex.more"), testTag = "exercise-more") { more = !more }
        if (more) {
            Field(t("ex.equipment")) {
                Chips {
                    Chip(t("common.all"), equip == null) { equip = null }
                    Rules.EQUIPMENT.forEach { s -> Chip(t("equip.$s"), equip == s, "equip-$s") { equip = s } }
                }
            }
            Field(t("ex.source")) {
                Chips {
                    Chip(t("common.all"), source == null) { source = null }
                    ExerciseSource.entries.forEach { s ->
                        Chip(t("source.${s.wire}"), source == s, "source-${s.wire}") { source = s }
                    }
                }
            }
        }
        // An empty query counts as no filter, so this button appears only while at least one
        // filter is active.
        if (q.isNotEmpty() || part != null || equip != null || source != null) {
            TextButton(t("ex.clear"), testTag = "exercise-clear") { q = ""; part = null; equip = null; source = null }
        }
        // While the search is still loading, list is null and nothing below the filters is drawn.
        val items = list?.value ?: return@Page
        // The count is the full number of matches, so it can be larger than the 200 rows drawn
        // below.
        Muted(t("ex.count", "n" to items.size))
        if (items.isEmpty()) Empty(t("ex.none"))
        // Like the picker, at most the first 200 matches are listed.
        else Group { items.take(200).forEach { e -> Item(e.name(app.lang), exerciseSub(e), "exercise-item") { app.go("exercise/${e.id}") } } }
    }
}

@Composable
private fun exerciseSub(e: Exercise): String {
    val t = LocalApp.current.t
    return "${t("part.${e.bodyPart}")} · ${t("equip.${e.equipment}")} · ${t("mode.${e.recordMode.wire}")}"
}

@Composable
fun ExerciseDetail(id: String) {
    val app = LocalApp.current
    val t = app.t
    val ex by load(id, topics = setOf("exercises")) { exercises.detail(id) }
    Page({ TopBar(t("ex.detail"), { app.back("exercises") }) }) {
        // A null ex means the detail is still loading, so the page stays blank. A loaded null
        // value means no exercise has this id, and the page shows the missing message instead.
        val loaded = ex ?: return@Page
        val e = loaded.value ?: return@Page Empty(t("ex.missing"), t("ex.missingHint"))
        val name = e.name(app.lang)
        P(name, Modifier.padding(top = 8.dp), size = 22.sp, weight = FontWeight.Bold)
        val aliases = e.aliases(app.lang)
        if (aliases.isNotEmpty()) Muted(t("ex.aliases") + ": " + aliases.joinToString(", "))
        Chips {
            Tag(t("part.${e.bodyPart}"))
            Tag(t("equip.${e.equipment}"))
            Tag(t("ex.targetTag") + " · " + t("target.${e.target}"))
            Tag(t("ex.modeTag") + " · " + t("mode.${e.recordMode.wire}"))
            Tag(t("source.${e.source.wire}"))
        }
        if (e.source == ExerciseSource.Ai) Note(t("ex.aiNote"))
        val steps = e.stepsFor(app.lang)
        if (steps.isNotEmpty()) {
            Section(t("ex.steps"))
            // Steps are numbered from 1 in the order stepsFor returns them for the UI language.
            steps.forEachIndexed { i, s -> P("${i + 1}. $s", Modifier.padding(bottom = 4.dp), size = 15.sp) }
        }
        Btn(t("ex.findAlt"), Modifier.fillMaxWidth().padding(top = 16.dp), BtnKind.Ghost, testTag = "exercise-alt") {
            // Opens chat with a prompt that names this exercise in the current language.
            openChatWith(app, t("ex.altPrompt", "name" to name))
        }
        // Builtin exercises get only the read-only note. Every other source gets the edit and
        // delete buttons.
        if (e.source == ExerciseSource.Builtin) Muted(t("ex.builtinReadonly"), Modifier.padding(top = 8.dp))
        else Btns {
            Btn(t("common.edit"), Modifier.weight(1f), BtnKind.Ghost, testTag = "exercise-edit") { app.go("exercise-edit/${e.id}") }
            Btn(t("common.delete"), Modifier.weight(1f), BtnKind.Danger, testTag = "exercise-delete") {
                app.run {
                    // An exercise that a plan still uses is refused before asking.
                    if (store.plansUsingExercise(e.id) > 0) app.toast(t("ex.usedByPlan"))
                    else app.dialog(DialogSpec(t("ex.delete"), t("ex.deleteHint"), buttons = listOf(
                        DialogButton(t("common.delete"), danger = true) {
                            app.run {
                                // changed runs before back, so the list that back returns to
                                // reloads without the deleted exercise.
                                exercises.delete(e.id)
                                changed("exercises")
                                app.back("exercises")
                            }
                        },
                        DialogButton(t("common.cancel"), ghost = true),
                    )))
                }
            }
        }
    }
}

/** Splits a comma, 、 or line separated list, dropping blanks. */
private fun splitList(text: String, lines: Boolean = false): List<String> =
    text.split(if (lines) Regex("\n") else Regex("[,，、\n]")).map { it.trim() }.filter { it.isNotEmpty() }

/**
 * Each name field takes the first non-alias name in its language, or stays empty if there is none.
 * Aliases and steps come only from the given language and are joined with ", " and "\n", which
 * splitList splits apart again on save.
 */
private fun formOf(e: Exercise, lang: String) = ExForm(
    zh = e.names.firstOrNull { it.lang == "zh" && !it.isAlias }?.text ?: "",
    en = e.names.firstOrNull { it.lang == "en" && !it.isAlias }?.text ?: "",
    aliases = e.aliases(lang).joinToString(", "),
    part = e.bodyPart, equip = e.equipment, target = e.target, mode = e.recordMode,
    steps = e.stepsFor(lang).joinToString("\n"),
)

/** Aliases and steps are edited in the UI language; the other languages' ones are kept. */
private fun draftOf(f: ExForm, base: Exercise?, lang: String): ExerciseDraft {
    // Keeps the aliases of every language except the UI language, grouped into lists by language.
    val otherAliases = base?.names.orEmpty().filter { it.isAlias && it.lang != lang }
        .groupBy({ it.lang }, { it.text })
    // Blank names are left out of the draft. Adding (lang to list) to a map replaces that
    // language's entry. For example, with stored steps for zh and en and the UI in en, the en
    // steps are replaced and the zh steps stay as they are. An empty field stores an empty list
    // for the UI language.
    return ExerciseDraft(
        names = mapOf("zh" to f.zh.trim(), "en" to f.en.trim()).filterValues { it.isNotEmpty() },
        aliases = otherAliases + (lang to splitList(f.aliases)),
        steps = base?.steps.orEmpty() + (lang to splitList(f.steps, lines = true)),
        bodyPart = f.part, equipment = f.equip, target = f.target, recordMode = f.mode,
    )
}

@Composable
fun ExerciseEdit(id: String?) {
    val app = LocalApp.current
    val t = app.t
    // A new exercise starts from an empty form at once. An existing one stays null until its
    // detail loads, and the remember key resets both values when id changes.
    var f by remember(id) { mutableStateOf(if (id == null) ExForm() else null) }
    var base by remember(id) { mutableStateOf<Exercise?>(null) }
    var dup by remember { mutableStateOf<DuplicateCheck?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(id) {
        if (id != null) app.run {
            val e = exercises.detail(id)
            base = e
            // If no exercise has this id, the form falls back to empty fields.
            f = e?.let { formOf(it, app.lang) } ?: ExForm()
        }
    }
    val form = f
    // The duplicate check follows the names, part and equipment as they are typed.
    LaunchedEffect(form?.zh, form?.en, form?.aliases, form?.part, form?.equip) {
        val cur = form ?: return@LaunchedEffect
        val names = listOf(cur.zh, cur.en) + splitList(cur.aliases)
        // When every name and alias is blank, the earlier warning is cleared and no check is made.
        if (names.all { it.isBlank() }) { dup = null; return@LaunchedEffect }
        delay(300)
        dup = app.hub.call { exercises.checkDuplicate(names, cur.part, cur.equip, id) }
    }
    // A new exercise goes back to the list; an edit goes back to its own detail page.
    val back = if (id == null) "exercises" else "exercise/$id"
    Page({ TopBar(t(if (id == null) "ex.add" else "ex.edit"), { app.back(back) }) }) {
        val cur = form ?: return@Page
        // Any edit clears the earlier save error.
        fun set(v: ExForm) { f = v; error = null }
        // The builtin check uses the loaded base, so a builtin exercise shows only the read-only
        // note and never the form.
        if (base?.source == ExerciseSource.Builtin) { Muted(t("ex.builtinReadonly")); return@Page }
        Field(t("ex.nameZh")) { Input(cur.zh, { set(cur.copy(zh = it)) }, tag = "ex-name-zh") }
        Field(t("ex.nameEn")) { Input(cur.en, { set(cur.copy(en = it)) }, tag = "ex-name-en") }
        Field(t("ex.aliases")) { Input(cur.aliases, { set(cur.copy(aliases = it)) }, ph = t("ex.aliasInput"), tag = "ex-aliases") }
        // An exact duplicate is shown as an error, but the save button below does not check dup.
        dup?.exact?.let { ErrBox(t("ex.dupExact") + ": " + it.name(app.lang)) }
        dup?.similar?.takeIf { it.isNotEmpty() }?.let { s -> Note(t("ex.dupSimilar") + ": " + s.joinToString(", ") { it.name(app.lang) }) }
        Field(t("ex.part")) {
            Chips { Rules.BODY_PARTS.forEach { s -> Chip(t("part.$s"), cur.part == s, "ex-part-$s") { set(cur.copy(part = s)) } } }
        }
        Field(t("ex.equipment")) {
            Chips { Rules.EQUIPMENT.forEach { s -> Chip(t("equip.$s"), cur.equip == s, "ex-equip-$s") { set(cur.copy(equip = s)) } } }
        }
        Field(t("ex.target")) {
            Chips { Rules.TARGETS.forEach { s -> Chip(t("target.$s"), cur.target == s, "ex-target-$s") { set(cur.copy(target = s)) } } }
        }
        Field(t("ex.mode")) {
            // Seg works with wire strings, so the chosen string is mapped back to the RecordMode
            // entry that has the same wire.
            Seg(RecordMode.entries.map { it.wire to t("mode.${it.wire}") }, cur.mode.wire, "ex-mode") { w ->
                set(cur.copy(mode = RecordMode.entries.first { it.wire == w }))
            }
        }
        Field(t("ex.steps")) { Input(cur.steps, { set(cur.copy(steps = it)) }, ph = t("ex.stepsInput"), minLines = 4, tag = "ex-steps") }
        error?.let { ErrBox(it) }
        Btn(t("common.save"), Modifier.fillMaxWidth().padding(top = 8.dp), testTag = "ex-save") {
            // At least one name is required, and part, equipment and target must all be chosen.
            // Aliases and steps may stay empty.
            if ((cur.zh.isBlank() && cur.en.isBlank()) || cur.part.isEmpty() || cur.equip.isEmpty() || cur.target.isEmpty()) {
                error = t("ex.required")
                return@Btn
            }
            val draft = draftOf(cur, base, app.lang)
            // If the save fails, the handler shows the error text inside the form.
            app.run({ error = t.error(it); true }) {
                // A null id creates a new custom exercise; otherwise the existing one is updated.
                // Either way the stored exercise is returned, and its id is used for navigation
                // below.
                val saved = exercises.saveCustom(id, draft)
                changed("exercises")
                app.toast(t("common.saved"))
                // A new exercise opens its detail in place of the form; an edit returns to it.
                if (id == null) app.nav.swap("exercise/${saved.id}") else app.back(back)
            }
        }
    }
}
