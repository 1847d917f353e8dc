package app.obsalin.android.ui.pages

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.obsalin.android.ui.AppCtx
import app.obsalin.android.ui.Btn
import app.obsalin.android.ui.BtnKind
import app.obsalin.android.ui.Btns
import app.obsalin.android.ui.Card
import app.obsalin.android.ui.Check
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
import app.obsalin.android.ui.SheetTitle
import app.obsalin.android.ui.Strings
import app.obsalin.android.ui.TopBar
import app.obsalin.android.ui.load
import app.obsalin.android.ui.localDateTime
import app.obsalin.android.ui.num
import app.obsalin.android.ui.parseNum
import app.obsalin.android.ui.round1
import app.obsalin.core.Memory
import app.obsalin.core.MemoryCategory
import app.obsalin.core.Profile
import app.obsalin.core.WeightRecord
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

// The Me tab and the pages about the user: profile, weight records and memory.

@Composable
fun MePage() {
    val app = LocalApp.current
    val t = app.t
    val h = app.home
    val s = h.settings
    val latest by load(topics = setOf("weights")) { store.latestWeight() }
    val exCount by load(topics = setOf("exercises")) { exercises.all().size }
    val memCount by load(topics = setOf("memories")) { memories().size }
    val weight = latest?.value?.let { app.units.w(it.weightKg) }
    Page({ TopBar(t("me.me")) }) {
        Section(t("me.profile"))
        Group {
            val pr = h.profile
            val sub = pr?.let {
                listOfNotNull(t("me.age", "n" to LocalDate.now().year - it.birthYear), app.units.h(it.heightCm), weight).joinToString(" · ")
            }
            Item(pr?.nickname ?: t("me.noNickname"), sub, "me-profile") { app.go("profile") }
            Item(t("weight.title"), weight, "me-weight") { app.go("weight") }
        }
        Section(t("me.training"))
        Group {
            Item(t("me.exercises"), exCount?.value?.let { t("me.exerciseCount", "n" to it) }, "me-exercises") { app.go("exercises") }
            Item(t("me.memory"), if (!s.memoryEnabled) t("common.off") else memCount?.value?.let { t("me.count", "n" to it) }, "me-memory") { app.go("memory") }
            Item(t("me.presets"), null, "me-presets") { app.go("presets") }
            Item(t("me.reminders"), s.reminder?.let { r -> r.weekdays.joinToString(" ") { t("wd.$it") } + " " + r.time } ?: t("common.off"), "me-reminders") { app.go("reminders") }
        }
        Section(t("me.general"))
        Group {
            val model = h.usable.firstOrNull { it.providerId == s.defaultModel } ?: h.usable.firstOrNull()
            Item(t("me.models"), model?.modelId ?: t("me.notConfigured"), "me-models") { app.go("models") }
            Item(t("me.language"), "${Strings.languageName(app.lang)} · ${s.weightUnit} · ${t(if (s.heightUnit == "ft_in") "lang.ftin" else "lang.cm")}", "me-language") { app.go("language") }
            Item(t("me.data"), null, "me-data") { app.go("data") }
            Item(t("feedback.title"), null, "me-feedback") { app.go("feedback") }
            Item(t("me.about"), null, "me-about") { app.go("about") }
        }
    }
}

/** A saved profile as the editable draft; with ft_in the height is shown in inches. */
private fun draftOf(p: Profile, heightUnit: String) = ProfileDraft(
    nickname = p.nickname ?: "", sex = p.sex, birthYear = p.birthYear.toString(),
    height = num(round1(if (heightUnit == "ft_in") p.heightCm / 2.54 else p.heightCm)), experience = p.experience,
)

@Composable
fun ProfilePage() {
    val app = LocalApp.current
    val t = app.t
    val unit = app.units.heightUnit
    val cur = app.home.profile
    var d by remember { mutableStateOf(cur?.let { draftOf(it, unit) } ?: ProfileDraft()) }
    var error by remember { mutableStateOf<String?>(null) }
    fun set(v: ProfileDraft) { d = v; error = null }
    Page({ TopBar(t("me.profile"), { app.back("me") }) }) {
        ProfileFields(d, ::set)
        error?.let { ErrBox(it) }
        Btn(t("common.save"), Modifier.fillMaxWidth().padding(top = 8.dp), testTag = "profile-save") {
            val p = d.profile(unit, cur?.version ?: 0)
            if (p == null) { error = t("setup.fillProfile"); return@Btn }
            app.run({ error = t.error(it); true }) {
                saveProfile(p)
                app.toast(t("common.saved"))
                app.back("me")
            }
        }
        Group {
            Item(t("weight.title"), t("profile.weightSub"), "profile-weight") { app.go("weight") }
            Item(t("profile.memoryLink"), t("profile.memoryLinkSub"), "profile-memory") { app.go("memory") }
        }
    }
}

private val DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

/** Local "yyyy-MM-dd HH:mm" -> epoch ms; null when it doesn't parse. */
private fun parseDateTime(text: String): Long? = runCatching {
    LocalDateTime.parse(text.trim(), DATE_TIME).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
}.getOrNull()

@Composable
fun WeightPage() {
    val app = LocalApp.current
    val t = app.t
    val u = app.units
    val list by load(topics = setOf("weights")) { store.allWeights() }
    Page({
        TopBar(t("weight.title"), { app.back("me") }) {
            IconButton(Ic.Plus, t("weight.add"), testTag = "weight-add") { openWeight(app, null) }
        }
    }) {
        val items = list?.value ?: return@Page
        if (items.isEmpty()) {
            Empty(t("weight.none")) { Btn(t("weight.addOne"), testTag = "weight-add-one") { openWeight(app, null) } }
            return@Page
        }
        val last = items.first()
        // The average of the records in the 7 days up to the latest one.
        val avg = items.filter { it.measuredAt > last.measuredAt - 7 * 86_400_000L }.map { it.weightKg }.average()
        Card(tag = "weight-summary") {
            Row {
                Column(Modifier.weight(1f)) {
                    Muted(t("weight.latest"))
                    P(u.w(last.weightKg), size = 22.sp, weight = FontWeight.Bold)
                }
                Column(Modifier.weight(1f)) {
                    Muted(t("weight.avg7"))
                    P(u.w(avg), size = 22.sp, weight = FontWeight.Bold)
                }
            }
        }
        Section(t("weight.all"))
        Group { items.forEach { r -> Item(u.w(r.weightKg), localDateTime(r.measuredAt), "weight-row") { openWeight(app, r) } } }
    }
}

private fun openWeight(app: AppCtx, r: WeightRecord?) = app.sheet { WeightSheet(r) }

/** Adds a record, or edits and deletes [r]. */
@Composable
private fun WeightSheet(r: WeightRecord?) {
    val app = LocalApp.current
    val t = app.t
    val u = app.units
    var value by remember { mutableStateOf(r?.let { num(u.toW(it.weightKg) ?: 0.0) } ?: "") }
    var at by remember { mutableStateOf(localDateTime(r?.measuredAt ?: System.currentTimeMillis())) }
    var error by remember { mutableStateOf<String?>(null) }
    SheetTitle(t(if (r == null) "weight.add" else "weight.edit"))
    Field(t("weight.value") + " (" + u.weightUnit + ")") {
        Input(value, { value = it; error = null }, type = KeyboardType.Decimal, tag = "weight-value")
    }
    Field(t("weight.measuredAt")) { Input(at, { at = it; error = null }, ph = "yyyy-MM-dd HH:mm", tag = "weight-time") }
    error?.let { ErrBox(it) }
    Btns {
        if (r != null) Btn(t("common.delete"), Modifier.weight(1f), BtnKind.Danger, testTag = "weight-delete") {
            app.run { deleteWeightSheetRecord(r) { app.sheet(null) } }
        }
        Btn(t("common.save"), Modifier.weight(1f), testTag = "weight-save") {
            val v = parseNum(value)
            val ms = parseDateTime(at)
            when {
                v == null -> error = t("weight.required")
                ms == null -> error = t("err.bad_time")
                else -> app.run({ error = t.error(it); true }) {
                    if (r == null) addWeight(u.fromW(v), ms) else updateWeight(r.id, u.fromW(v), ms)
                    app.sheet(null)
                }
            }
        }
    }
}

@Composable
fun MemoryPage() {
    val app = LocalApp.current
    val t = app.t
    val enabled = app.home.settings.memoryEnabled
    val list by load(topics = setOf("memories")) { memories() }
    Page({
        TopBar(t("me.memory"), { app.back("me") }) {
            IconButton(Ic.Plus, t("mem.add"), testTag = "memory-add") { app.sheet { MemorySheet(null) } }
        }
    }) {
        Muted(t("mem.intro"))
        Check(enabled, t("me.memory")) { on ->
            if (on) app.run { setSetting("memory_enabled", "true") }
            else app.dialog(DialogSpec(t("mem.offTitle"), t("mem.offWarn"), buttons = listOf(
                DialogButton(t("mem.turnOff"), danger = true) { app.run { setSetting("memory_enabled", "false") } },
                DialogButton(t("common.cancel"), ghost = true),
            )))
        }
        if (!enabled) Note(t("mem.offNote"))
        val items = list?.value ?: return@Page
        if (items.isEmpty()) Empty(t("mem.none"), t("mem.noneHint"))
        else Group {
            items.forEach { m ->
                val by = t(if (m.source == "user") "mem.byUser" else "mem.byAi")
                Item(m.text, t("mem.cat.${m.category.wire}") + " · " + by, "memory-row") { app.sheet { MemorySheet(m) } }
            }
        }
    }
}

/** Adds a memory, or edits and deletes [m]. */
@Composable
private fun MemorySheet(m: Memory?) {
    val app = LocalApp.current
    val t = app.t
    var cat by remember { mutableStateOf(m?.category ?: MemoryCategory.Other) }
    var text by remember { mutableStateOf(m?.text ?: "") }
    SheetTitle(t(if (m == null) "mem.add" else "mem.edit"))
    Field(t("mem.category")) {
        Chips { MemoryCategory.entries.forEach { c -> Chip(t("mem.cat.${c.wire}"), c == cat, "mem-cat-${c.wire}") { cat = c } } }
    }
    Field(t("mem.text")) { Input(text, { text = it }, minLines = 3, tag = "memory-text") }
    Btns {
        if (m != null) Btn(t("common.delete"), Modifier.weight(1f), BtnKind.Danger, testTag = "memory-delete") {
            app.run {
                deleteMemory(m.id)
                app.sheet(null)
            }
        }
        Btn(t("common.save"), Modifier.weight(1f), enabled = text.isNotBlank(), testTag = "memory-save") {
            app.run {
                saveMemory(m?.id, cat, text, "user")
                app.sheet(null)
            }
        }
    }
}
