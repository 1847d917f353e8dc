/*
 * Builds the settings pages under the Me tab, each a Page whose back arrow returns to "me".
 * Current values come either from app.home.settings or from load, which is keyed by topics such as
 * "settings" and "presets". Changes go back through app.run with calls like setSetting,
 * reorderPresets, setReminder and clearAll. Edits and confirmations open app.dialog with a
 * DialogSpec whose buttons receive the typed text. Import and export chain the platform document
 * pickers into backup calls, which also run inside app.run.
 */
package app.obsalin.android.ui.pages

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.obsalin.android.generated.StringIds
import app.obsalin.android.ui.AppCtx
import app.obsalin.android.ui.Btn
import app.obsalin.android.ui.BtnKind
import app.obsalin.android.ui.Btns
import app.obsalin.android.ui.Card
import app.obsalin.android.ui.Chip
import app.obsalin.android.ui.Chips
import app.obsalin.android.ui.DialogButton
import app.obsalin.android.ui.DialogSpec
import app.obsalin.android.ui.Empty
import app.obsalin.android.ui.Field
import app.obsalin.android.ui.Group
import app.obsalin.android.ui.Ic
import app.obsalin.android.ui.IconButton
import app.obsalin.android.ui.Input
import app.obsalin.android.ui.Item
import app.obsalin.android.ui.LocalApp
import app.obsalin.android.ui.Muted
import app.obsalin.android.ui.Note
import app.obsalin.android.ui.Option
import app.obsalin.android.ui.P
import app.obsalin.android.ui.Page
import app.obsalin.android.ui.Section
import app.obsalin.android.ui.Seg
import app.obsalin.android.ui.Strings
import app.obsalin.android.ui.Tag
import app.obsalin.android.ui.TopBar
import app.obsalin.android.ui.load
import app.obsalin.android.ui.localDateTime
import app.obsalin.android.ui.today
import app.obsalin.core.BackupInfo
import app.obsalin.core.CoreException
import app.obsalin.core.PresetPrompt
import app.obsalin.core.Reminder
import app.obsalin.core.Rules

// Settings reached from the Me tab: language and units, quick prompts, reminders, data, about.

@Composable
fun LanguagePage() {
    val app = LocalApp.current
    val t = app.t
    val s = app.home.settings
    // The stored value, empty when the app follows the system language.
    val stored by load(topics = setOf("settings")) { store.setting("language") ?: "" }
    Page({ TopBar(t("me.language"), { app.back("me") }) }) {
        Section(t("lang.ui"))
        // cur is null until the load finishes, so no option is checked before then; an empty
        // string checks the system option.
        val cur = stored?.value
        // Writes null for the system choice; the loader above maps a null setting to "", so this
        // option is then the checked one.
        Option(t("lang.system"), null, cur == "", "lang-system") { app.run { setSetting("language", null) } }
        // One option per code in StringIds.languages, labelled by Strings.languageName and checked
        // when cur equals that code.
        StringIds.languages.forEach { code ->
            Option(Strings.languageName(code), null, cur == code, "lang-$code") { app.run { setSetting("language", code) } }
        }
        Muted(t("lang.note"))
        Section(t("lang.weight"))
        // Each pair is the stored value and its label, and the weight labels are not translated.
        // The selected value is read from app.home.settings, not from the load above.
        Seg(listOf("kg" to "kg", "lb" to "lb"), s.weightUnit, "weight-unit") { u -> app.run { setSetting("weight_unit", u) } }
        Section(t("lang.height"))
        // The height unit is stored as "cm" or "ft_in", and only the labels are translated.
        Seg(listOf("cm" to t("lang.cm"), "ft_in" to t("lang.ftin")), s.heightUnit, "height-unit") { u ->
            app.run { setSetting("height_unit", u) }
        }
    }
}

/** Adds a prompt, or edits [p]; a built-in prompt keeps its key and takes the typed text. */
private fun editPreset(app: AppCtx, p: PresetPrompt?) {
    val t = app.t
    // The third argument is the dialog's starting text: the prompt's current text when editing,
    // and empty when adding. Save passes p?.id, which is null for a new prompt.
    app.dialog(DialogSpec(t(if (p == null) "preset.add" else "preset.edit"), t("preset.form"), p?.let { presetText(it, t) } ?: "", listOf(
        DialogButton(t("common.save")) { text -> app.run { savePreset(p?.id, text) } },
        DialogButton(t("common.cancel"), ghost = true),
    )))
}

/**
 * Lists the prompts in position order, with edit, move and delete controls on each row. A restore
 * button appears when any built-in key has no prompt.
 */
@Composable
fun PresetsPage() {
    val app = LocalApp.current
    val t = app.t
    // Sorting by position makes the row index match the order that move sends to reorderPresets.
    val list by load(topics = setOf("presets")) { presets().sortedBy { it.position } }
    Page({
        TopBar(t("me.presets"), { app.back("me") }) {
            IconButton(Ic.Plus, t("preset.add"), testTag = "preset-add") { editPreset(app, null) }
        }
    }) {
        Muted(t("preset.hint"))
        // Nothing below the hint is drawn until the list has loaded.
        val items = list?.value ?: return@Page
        // Rebuilds the whole id list with item i moved by d and sends all of it. For example, [a,
        // b, c] with move(2, -1) removes c and inserts it at 1, giving [a, c, b]. i + d must stay
        // within 0..lastIndex, or add throws; the flags passed to the up and down buttons follow
        // that range.
        fun move(i: Int, d: Int) {
            val ids = items.map { it.id }.toMutableList()
            ids.add(i + d, ids.removeAt(i))
            app.run { reorderPresets(ids) }
        }
        Group {
            items.forEachIndexed { i, p ->
                Row(Modifier.fillMaxWidth().padding(start = 14.dp, end = 4.dp).testTag("preset-row"), verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f) gives the text column the remaining width, which keeps the icons
                    // at the right edge; tapping the text opens the edit dialog for this prompt.
                    Column(Modifier.weight(1f).clickable { editPreset(app, p) }.padding(vertical = 10.dp)) {
                        P(presetText(p, t))
                        // Only prompts with a builtinKey get the built-in tag.
                        if (p.builtinKey != null) Tag(t("preset.builtin"))
                    }
                    IconButton(Ic.ChevUp, t("common.moveUp"), i > 0, 34.dp, "preset-up") { move(i, -1) }
                    IconButton(Ic.ChevDown, t("common.moveDown"), i < items.lastIndex, 34.dp, "preset-down") { move(i, 1) }
                    // Deleting calls deletePreset directly, with no confirmation dialog.
                    IconButton(Ic.Trash, t("common.delete"), size = 34.dp, testTag = "preset-delete") { app.run { deletePreset(p.id) } }
                }
            }
        }
        // Counts the keys in Rules.BUILTIN_PRESET_KEYS that no loaded prompt carries. If the rules
        // list three keys and one keyed prompt was deleted, missing is 1 and the button label
        // receives n = 1.
        val missing = Rules.BUILTIN_PRESET_KEYS.count { k -> items.none { it.builtinKey == k } }
        if (missing > 0) Btn(t("preset.restoreN", "n" to missing), Modifier.fillMaxWidth().padding(top = 8.dp), BtnKind.Ghost, testTag = "preset-restore") {
            app.run { restorePresets() }
        }
    }
}

/**
 * Edits the weekly reminder as a set of weekdays and a time. Saving or switching it off goes
 * through setReminder.
 */
@Composable
fun RemindersPage() {
    val app = LocalApp.current
    val t = app.t
    val s = app.home.settings
    val r = s.reminder
    // remember(r) seeds the local choice again whenever the stored reminder changes. With no
    // reminder stored, the set starts empty.
    var days by remember(r) { mutableStateOf(r?.weekdays?.toSet() ?: emptySet()) }
    // Starts at "19:00" when no reminder is stored.
    var time by remember(r) { mutableStateOf(r?.time ?: "19:00") }
    Page({ TopBar(t("me.reminders"), { app.back("me") }) }) {
        // When reminders are unsupported, the page shows only the empty state.
        if (!s.remindersSupported) { Empty(t("rem.webTitle"), t("rem.webBody")); return@Page }
        Muted(t("rem.intro"), Modifier.padding(bottom = 8.dp))
        Field(t("rem.days")) {
            // Days are numbered 1 to 7 with labels from "wd.$d". Tapping a chip adds the day when
            // it is absent and removes it when present.
            Chips { (1..7).forEach { d -> Chip(t("wd.$d"), d in days, "rem-day-$d") { days = if (d in days) days - d else days + d } } }
        }
        // The time is free text with an HH:mm placeholder. Nothing here checks it; it is only
        // trimmed on save.
        Field(t("rem.time")) { Input(time, { time = it }, ph = "HH:mm", tag = "rem-time") }
        Btns {
            // Save needs at least one day chosen.
            Btn(t("common.save"), Modifier.weight(1f), enabled = days.isNotEmpty(), testTag = "rem-save") {
                // Notification permission is requested first, outside app.run, before the reminder
                // is stored.
                app.platform.requestNotifications()
                app.run {
                    // The set becomes a sorted list, so {5, 1, 3} is saved as [1, 3, 5].
                    setReminder(Reminder(days.sorted(), time.trim()))
                    app.toast(t("common.saved"))
                }
            }
            // Off appears only while a reminder is stored, and it saves null.
            if (r != null) Btn(t("common.off"), Modifier.weight(1f), BtnKind.Ghost, testTag = "rem-off") { app.run { setReminder(null) } }
        }
        Muted(t("rem.chatHint"), Modifier.padding(top = 8.dp))
    }
}

/**
 * Joins the export time and the two counts with " · ", using the history and chat titles as
 * labels, for example "<time> · <history title> 12 · <chat title> 3".
 */
private fun backupSummary(i: BackupInfo, t: Strings) =
    "${localDateTime(i.exportedAt)} · ${t("history.title")} ${i.trainings} · ${t("tab.chat")} ${i.conversations}"

/** Reads the picked backup, shows what it holds and imports it once confirmed. */
private fun importBackup(app: AppCtx) {
    val t = app.t
    app.platform.openDocument { uri ->
        app.run {
            // A file that can't be read as text is reported as a "backup_invalid" CoreException,
            // thrown inside app.run.
            val text = app.platform.readText(uri) ?: throw CoreException("backup_invalid")
            // The backup is inspected before anything is imported, so the confirm dialog can show
            // its counts.
            val info = backup.inspect(text)
            app.dialog(DialogSpec(t("data.import"), t("data.importConfirm") + "\n" + backupSummary(info, t), buttons = listOf(
                DialogButton(t("data.importGo"), danger = true) {
                    app.run {
                        // Imports the same text that was read and inspected above, without reading
                        // the file again.
                        backup.import(text)
                        app.toast(t("data.imported"))
                    }
                },
                DialogButton(t("common.cancel"), ghost = true),
            )))
        }
    }
}

@Composable
fun DataPage() {
    val app = LocalApp.current
    val t = app.t
    Page({ TopBar(t("me.data"), { app.back("me") }) }) {
        Note(t("data.localNote"))
        Card {
            P(t("data.export"), weight = FontWeight.SemiBold)
            Muted(t("data.exportSub"))
            Muted(t("data.exportWarn"))
            Btn(t("data.exportGo"), Modifier.fillMaxWidth(), testTag = "data-export") {
                // The suggested file name carries today's date. The export is written only after
                // the user picks a location.
                app.platform.createDocument("fitness-backup-${today()}.json") { uri ->
                    app.run {
                        app.platform.writeText(uri, backup.export())
                        app.toast(t("data.exported"))
                    }
                }
            }
        }
        Card {
            P(t("data.import"), weight = FontWeight.SemiBold)
            Muted(t("data.importSub"))
            Btn(t("data.importGo"), Modifier.fillMaxWidth(), BtnKind.Ghost, testTag = "data-import") { importBackup(app) }
        }
        Card {
            P(t("data.clear"), weight = FontWeight.SemiBold)
            Muted(t("data.clearSub"))
            Btn(t("data.clearGo"), Modifier.fillMaxWidth(), BtnKind.Danger, testTag = "data-clear") {
                // The confirmation word is taken from the translations and shown in the message.
                val word = t("data.clearWord")
                // The input starts empty. The trimmed entry must equal the word exactly before
                // clearAll runs; any other entry only shows a mismatch toast.
                app.dialog(DialogSpec(t("data.clear"), t("data.clearConfirm") + "\n" + word, "", listOf(
                    DialogButton(t("data.clearGo"), danger = true) { typed ->
                        if (typed.trim() == word) app.run { clearAll() } else app.toast(t("data.clearMismatch"))
                    },
                    DialogButton(t("common.cancel"), ghost = true),
                )))
            }
        }
    }
}

// The libraries the app ships, with their licences.
private val LIBRARIES = listOf(
    "Kotlin, kotlinx.coroutines, kotlinx.serialization, kotlinx-datetime" to "Apache-2.0",
    "AndroidX, Jetpack Compose" to "Apache-2.0",
    "SQLDelight" to "Apache-2.0",
    "Koog" to "Apache-2.0",
    "Ktor" to "Apache-2.0",
)

@Composable
fun AboutPage() {
    val app = LocalApp.current
    val t = app.t
    val context = LocalContext.current
    // Read once and remembered. Any exception, or a null versionName, gives an empty string.
    val version = remember { runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull().orEmpty() }
    Page({ TopBar(t("me.about"), { app.back("me") }) }) {
        Group { Item(t("about.version"), version, "about-version") }
        Section(t("about.data"))
        Group { Item(t("about.dataset"), t("about.publicDomain")) }
        Section(t("about.licenses"))
        // One row per library pair, showing the name and its licence.
        Group { LIBRARIES.forEach { (name, licence) -> Item(name, licence) } }
        Section(t("about.privacy"))
        Muted(t("about.privacyText"))
        Note(t("safe.notMedicalLong"))
    }
}
