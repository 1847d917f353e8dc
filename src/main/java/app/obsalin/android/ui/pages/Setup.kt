/*
 * Each setup step is a Page whose back arrow names the previous route and moves forward with
 * app.go. SetupProfile and SetupGoal copy SetupState.draft into local state and write every edit
 * to both places. This way, a step opened later starts from the latest draft. SetupModel reuses
 * ModelForm and saves only a tested draft. SetupGoal checks the draft, converts the weight and
 * calls setup.complete inside app.run with its own error handler.
 */
package app.obsalin.android.ui.pages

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
import app.obsalin.android.ui.Btn
import app.obsalin.android.ui.Chip
import app.obsalin.android.ui.Chips
import app.obsalin.android.ui.ErrBox
import app.obsalin.android.ui.FeedbackButton
import app.obsalin.android.ui.Field
import app.obsalin.android.ui.Input
import app.obsalin.android.ui.LocalApp
import app.obsalin.android.ui.Muted
import app.obsalin.android.ui.Option
import app.obsalin.android.ui.P
import app.obsalin.android.ui.Page
import app.obsalin.android.ui.Section
import app.obsalin.android.ui.TextButton
import app.obsalin.android.ui.TopBar
import app.obsalin.android.ui.parseNum
import app.obsalin.core.Experience
import app.obsalin.core.SetupInput
import app.obsalin.core.Sex

// First-run setup: welcome -> profile and weight -> model -> goal, which completes setup and starts
// the plan generation job. The draft lives in SetupState so going back and forth keeps it.

@Composable
fun SetupWelcome() {
    val app = LocalApp.current
    val t = app.t
    // The welcome bar has an empty title and only the feedback action.
    Page({ TopBar("", actions = { FeedbackButton() }) }) {
        P(t("setup.tagline"), Modifier.padding(top = 48.dp), size = 26.sp, weight = FontWeight.Bold)
        Muted(t("setup.localOnly"), Modifier.padding(top = 12.dp, bottom = 32.dp))
        Btn(t("setup.start"), Modifier.fillMaxWidth(), testTag = "setup-start") { app.go("setup/profile") }
        // A backup that holds finished setup ends setup through the settings reload.
        TextButton(t("setup.restore"), testTag = "setup-restore") {
            // A file that can't be read as text ends the restore silently, with no error shown.
            app.platform.openDocument { uri ->
                val text = app.platform.readText(uri) ?: return@openDocument
                app.run { backup.import(text) }
            }
        }
    }
}

@Composable
fun SetupProfile() {
    val app = LocalApp.current
    val t = app.t
    // Seeded once from the shared draft when the page is first composed.
    var d by remember { mutableStateOf(SetupState.draft) }
    // Updates local state for recomposition and SetupState for the later steps.
    fun set(v: ProfileDraft) { d = v; SetupState.draft = v }
    // Stays false until Next is tapped, so the error box doesn't show on a fresh form.
    var missing by remember { mutableStateOf(false) }
    Page({ TopBar(t("setup.profileTitle"), { app.back("setup/welcome") }) }) {
        P(t("setup.profileHead"), size = 22.sp, weight = FontWeight.Bold)
        Muted(t("setup.profileHint"), Modifier.padding(bottom = 12.dp))
        // Passing ::set routes every field edit through both copies of the draft.
        ProfileFields(d, ::set)
        // The unit in the label comes from app.units.weightUnit.
        Field(t("setup.weight") + " (" + app.units.weightUnit + ")") {
            Input(d.weight, { set(d.copy(weight = it)) }, type = KeyboardType.Decimal, tag = "weight")
        }
        Muted(t("setup.weightHint"))
        if (missing) ErrBox(t("setup.fillProfile"))
        Btn(t("common.next"), Modifier.fillMaxWidth().padding(top = 16.dp), testTag = "setup-next") {
            // The weight is optional, but a typed one must be a number.
            missing = d.profile(app.units.heightUnit) == null || (d.weight.isNotBlank() && parseNum(d.weight) == null)
            // A blank weight passes, while any text that parseNum can't read keeps the user on
            // this step, as does a profile that d.profile returns as null.
            if (!missing) app.go("setup/model")
        }
    }
}

/** The profile fields of setup and the profile page. */
@Composable
internal fun ProfileFields(d: ProfileDraft, set: (ProfileDraft) -> Unit) {
    val app = LocalApp.current
    val t = app.t
    // Every field edit copies d with one value replaced and hands the copy to set.
    Field(t("profile.nickname")) { Input(d.nickname, { set(d.copy(nickname = it)) }, ph = t("profile.nicknameHint"), tag = "nickname") }
    Field(t("profile.sex")) {
        // One chip per Sex entry, with labels and test tags keyed by its wire value.
        Chips { Sex.entries.forEach { s -> Chip(t("sex.${s.wire}"), d.sex == s, "sex-${s.wire}") { set(d.copy(sex = s)) } } }
    }
    // The birth year is kept as text here and parsed later by the draft.
    Field(t("profile.birthYear")) { Input(d.birthYear, { set(d.copy(birthYear = it)) }, type = KeyboardType.Number, tag = "birth-year") }
    // With ft_in the height is typed in inches, as ProfileDraft reads it.
    Field(t("profile.height") + " (" + (if (app.units.heightUnit == "ft_in") "in" else "cm") + ")") {
        Input(d.height, { set(d.copy(height = it)) }, type = KeyboardType.Decimal, tag = "height")
    }
    Field(t("profile.experience")) {
        // One option per Experience entry, each with a title and a description keyed by its wire
        // value.
        Experience.entries.forEach { e ->
            Option(t("exp.${e.wire}"), t("exp.${e.wire}.desc"), d.experience == e, "exp-${e.wire}") { set(d.copy(experience = e)) }
        }
    }
}

@Composable
fun SetupModel() {
    val app = LocalApp.current
    val t = app.t
    // Null until ModelForm reports, so Next starts disabled.
    var form by remember { mutableStateOf<ModelFormState?>(null) }
    Page({ TopBar(t("setup.modelTitle"), { app.back("setup/profile") }) }) {
        P(t("setup.modelHead"), size = 22.sp, weight = FontWeight.Bold)
        Muted(t("setup.modelHint"), Modifier.padding(bottom = 4.dp))
        ModelForm { form = it }
        // The core saves only a draft whose exact values passed the test.
        Btn(t("common.next"), Modifier.fillMaxWidth().padding(top = 16.dp), enabled = form?.tested == true, testTag = "setup-model-save") {
            val draft = form?.draft ?: return@Btn
            // Moves to the goal step only after models.save returns; if save throws, the go call
            // is not reached.
            app.run { models.save(draft); app.go("setup/goal") }
        }
        // Without a model the job waits for one, and the job strip links to model-add.
        TextButton(t("setup.later"), testTag = "setup-later") { app.go("setup/goal") }
    }
}

@Composable
fun SetupGoal() {
    val app = LocalApp.current
    val t = app.t
    // Uses the same local and shared draft pairing as SetupProfile.
    var d by remember { mutableStateOf(SetupState.draft) }
    fun set(v: ProfileDraft) { d = v; SetupState.draft = v }
    // Shown in the error box and cleared by any edit to the goal.
    var error by remember { mutableStateOf<String?>(null) }
    // Disables Generate while setup.complete runs. Only the error handler clears it; on success it
    // stays set.
    var busy by remember { mutableStateOf(false) }
    Page({ TopBar(t("setup.goalTitle"), { app.back("setup/model") }) }) {
        P(t("setup.goalHead"), size = 22.sp, weight = FontWeight.Bold)
        Muted(t("setup.goalHint"), Modifier.padding(bottom = 12.dp))
        Input(d.goal, { set(d.copy(goal = it)); error = null }, ph = t("setup.goalPlaceholder"), minLines = 3, tag = "setup-goal")
        Section(t("setup.examples"))
        Chips {
            (1..4).forEach { i -> val g = t("setup.goal$i"); Chip(g, d.goal == g) { set(d.copy(goal = g)); error = null } }
        }
        Muted(t("setup.memoryHint"))
        // Offers a way back to the model step while app.home.usable is empty.
        if (app.home.usable.isEmpty()) TextButton(t("setup.toProvider"), testTag = "setup-to-provider") { app.go("setup/model") }
        error?.let { ErrBox(it) }
        Btn(t("setup.generate"), Modifier.fillMaxWidth().padding(top = 16.dp), enabled = !busy, testTag = "setup-generate") {
            val profile = d.profile(app.units.heightUnit)
            // The goal is checked first, so a blank goal together with an incomplete profile shows
            // only the goal message.
            when {
                d.goal.isBlank() -> error = t("setup.goalRequired")
                profile == null -> error = t("setup.fillProfile")
                else -> {
                    busy = true
                    // A blank or unreadable weight becomes null. Otherwise app.units.fromW
                    // converts it from the entered unit.
                    val weightKg = parseNum(d.weight)?.let { app.units.fromW(it) }
                    // The generation ends with a "plan ready" notification.
                    app.platform.requestNotifications()
                    // Success flips setupDone, and Root then leaves the setup pages.
                    app.run({ busy = false; error = t.error(it); true }) {
                        // The goal is passed trimmed.
                        setup.complete(SetupInput(profile, weightKg, d.goal.trim()))
                    }
                }
            }
        }
    }
}
