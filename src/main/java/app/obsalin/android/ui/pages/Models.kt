/*
 * Lists saved model providers and adds new ones. ModelsPage loads the providers, refreshed on the
 * "providers" and "settings" topics, and draws a ModelCard for each one. A card is marked as
 * default when its id equals settings.defaultModel. Cards retest, set the default or delete
 * through models calls inside app.run. ModelAddPage hosts ModelForm, takes its state through a
 * callback and enables Save only for a tested form.
 */
package app.obsalin.android.ui.pages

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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.obsalin.android.ui.Btn
import app.obsalin.android.ui.Card
import app.obsalin.android.ui.DialogButton
import app.obsalin.android.ui.DialogSpec
import app.obsalin.android.ui.Empty
import app.obsalin.android.ui.Ic
import app.obsalin.android.ui.LocalApp
import app.obsalin.android.ui.LocalPalette
import app.obsalin.android.ui.Muted
import app.obsalin.android.ui.P
import app.obsalin.android.ui.Page
import app.obsalin.android.ui.Tag
import app.obsalin.android.ui.TextButton
import app.obsalin.android.ui.TopBar
import app.obsalin.android.ui.load
import app.obsalin.core.Provider

/** Saved models: retest, make default, delete, add. */
@Composable
fun ModelsPage() {
    val app = LocalApp.current
    val t = app.t
    val list by load(topics = setOf("providers", "settings")) { models.providers() }
    Page({ TopBar(t("me.models"), { app.back("me") }) }) {
        // Nothing is drawn until the providers have loaded.
        val providers = list?.value ?: return@Page
        // An empty list shows the empty state in place of the default hint, and the add button
        // still follows.
        if (providers.isEmpty()) Empty(t("models.none"), t("models.noneHint")) else Muted(t("models.defaultSub"))
        providers.forEach { ModelCard(it, it.id == app.home.settings.defaultModel) }
        Btn(t("models.add"), Modifier.fillMaxWidth().padding(top = 12.dp), icon = Ic.Plus, testTag = "models-add") { app.go("model-add") }
        // The key hint depends on whether settings.platform is "web".
        Muted(t(if (app.home.settings.platform == "web") "models.webKey" else "models.nativeKey"), Modifier.padding(top = 12.dp))
    }
}

/**
 * Shows one provider: its model id, a default tag, its kind and name, and whether it has been
 * tested. Below that are retest, make default and delete actions.
 */
@Composable
private fun ModelCard(pr: Provider, isDefault: Boolean) {
    val app = LocalApp.current
    val t = app.t
    val p = LocalPalette.current
    Card(tag = "model-card") {
        Row(verticalAlignment = Alignment.CenterVertically) {
            P(pr.modelId, Modifier.weight(1f), weight = FontWeight.SemiBold)
            if (isDefault) Tag(t("models.default"), p.ok)
        }
        // The tested label depends only on testedAt being non-null.
        Muted(providerName(pr.kind, pr.name, t) + " · " + t(if (pr.testedAt != null) "models.tested" else "models.untested"))
        Row {
            TextButton(t("models.retest"), testTag = "model-retest") {
                app.run {
                    // r.ok picks the toast. On failure, testError turns r.error into the "error"
                    // parameter of the message.
                    val r = models.retest(pr.id)
                    app.toast(if (r.ok) t("model.testOk") else t("model.testFail", "error" to testError(t, r.error)))
                }
            }
            // The make-default action is hidden on the card that is already the default.
            if (!isDefault) TextButton(t("models.default"), testTag = "model-default") { app.run { models.setDefault(pr.id) } }
            // Deleting needs a second tap in the danger dialog before models.delete runs.
            TextButton(t("models.delete"), testTag = "model-delete") {
                app.dialog(
                    DialogSpec(
                        t("models.delete"), t("models.deleteHint"),
                        buttons = listOf(
                            DialogButton(t("common.delete"), danger = true) { app.run { models.delete(pr.id) } },
                            DialogButton(t("common.cancel"), ghost = true),
                        ),
                    ),
                )
            }
        }
    }
}

/** Adds a model: the form must pass its test before it can be saved. */
@Composable
fun ModelAddPage() {
    val app = LocalApp.current
    val t = app.t
    // Null until ModelForm first reports its state, so Save starts disabled.
    var form by remember { mutableStateOf<ModelFormState?>(null) }
    Page({ TopBar(t("models.add"), { app.back("models") }) }) {
        ModelForm { form = it }
        // form?.tested == true treats a missing form as untested.
        Btn(t("common.save"), Modifier.fillMaxWidth().padding(top = 16.dp), enabled = form?.tested == true, testTag = "model-save") {
            // Returns without saving when the form has no draft.
            val draft = form?.draft ?: return@Btn
            app.run {
                models.save(draft)
                app.toast(t("common.saved"))
                // Returns to the list only after save and toast, both inside app.run.
                app.back("models")
            }
        }
    }
}
