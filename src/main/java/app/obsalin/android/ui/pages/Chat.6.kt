package app.obsalin.android.ui.pages

import android.content.Context
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.obsalin.android.ui.AppCtx
import app.obsalin.android.ui.DialogButton
import app.obsalin.android.ui.DialogSpec
import app.obsalin.android.ui.Muted
import app.obsalin.android.ui.SheetOption
import app.obsalin.android.ui.SheetTitle
import app.obsalin.android.ui.Strings
import app.obsalin.core.AttachmentInput
import app.obsalin.core.CoreException
import app.obsalin.core.SendInput
import app.obsalin.core.ThinkingDepth
import app.obsalin.core.UsableModel
import kotlinx.coroutines.launch

private fun chatPageSend(
    model: UsableModel?,
    app: AppCtx,
    text: MutableState<String>,
    atts: MutableState<List<AttachmentInput>>,
    t: Strings,
    id: String?,
    depth: MutableState<ThinkingDepth?>,
    newModel: MutableState<String?>,
    confirmed: Boolean = false,
) {
    if (model == null) {
        app.go("model-add")
        return
    }
    val m = model
    val body = text.value.trim()
    // Whitespace-only text with no attachments sends nothing.
    if (body.isEmpty() && atts.value.isEmpty()) return
    // Returning true tells app.run the error was handled here. A media_notice_required error
    // becomes a dialog whose send button repeats the same call with confirmed = true.
    app.run({ e2: Throwable ->
        var handled = false
        if (e2 is CoreException && e2.code == "media_notice_required") {
            handled = true
            app.dialog(
                DialogSpec(
                    title = t("chat.mediaNoticeTitle"),
                    message = t("chat.mediaNotice"),
                    buttons =
                        listOf(
                            DialogButton(t("chat.mediaSend"), onClick = { chatPageSend(m, app, text, atts, t, id, depth, newModel, confirmed = true) }),
                            DialogButton(t("common.cancel"), dismiss = true),
                        ),
                ),
            )
        }
        handled
    }) {
        // Only the confirmed retry from the notice dialog records the notice as seen.
        if (confirmed) setSetting("media_notice_seen", "true")
        // Thinking only applies to models that support it; only a new chat
        // names the provider to use.
        val th = if (m.supportsThinking) depth.value else null
        // This local shadows the model parameter, which is why the non-null value is kept as m
        // above. A new chat uses the model picked in the sheet, falling back to the current
        // provider.
        val model = if (id == null) newModel.value ?: m.providerId else null
        val r =
            chat.send(
                SendInput(id, body, atts.value, th, model),
            )
        // Text and attachments are cleared only after send returns, so a failed send keeps the
        // draft for another try.
        text.value = ""
        atts.value = listOf()
        if (id == null) app.go("chat/${r.conversationId}")
    }
}

private fun chatPageRetry(
    id: String?,
    app: AppCtx,
    t: Strings,
    undo: Boolean?,
) {
    if (id == null) return
    app.run({ e: Throwable ->
        var handled = false
        // The first call passes undo as given, often null. The dialog then asks again with an
        // explicit undo true or false.
        if (e is CoreException && e.code == "has_records") {
            handled = true
            app.dialog(
                DialogSpec(
                    title = t("chat.retryTitle"),
                    message = t("chat.retryRecords"),
                    buttons =
                        listOf(
                            DialogButton(t("chat.retryUndo"), onClick = { chatPageRetry(id, app, t, undo = true) }),
                            DialogButton(t("chat.retryKeep"), dismiss = true, onClick = { chatPageRetry(id, app, t, undo = false) }),
                            DialogButton(t("common.cancel"), dismiss = true),
                        ),
                ),
            )
        }
        handled
    }) { chat.retry(id, undo) }
}

private fun chatPageAttach(
    model: UsableModel?,
    app: AppCtx,
    t: Strings,
    busyAttach: MutableState<Boolean>,
    context: Context,
    atts: MutableState<List<AttachmentInput>>,
) {
    // With no model chosen yet, picking media is still allowed. Only a known model without image
    // support blocks it.
    if (model != null && !model.supportsImage) {
        app.toast(t("err.model_no_image"))
        return
    }
    app.platform.pickMedia { uris ->
        if (uris.isNotEmpty()) {
            busyAttach.value = true
            app.scope.launch {
                attachUris(uris, app, t, context, atts, busyAttach)
            }
        }
    }
}
private fun chatPageOpenModels(
    usable: List<UsableModel>,
    app: AppCtx,
    t: Strings,
    model: UsableModel?,
    id: String?,
    newModel: MutableState<String?>,
) {
    if (usable.isEmpty()) {
        app.go("model-add")
        return
    }
    app.sheet {
        SheetTitle(t("chat.switchModel"))
        usable.forEach { m ->
            SheetOption(
                title = m.modelId,
                subtitle = providerName(m.providerKind, m.providerName, t),
                selected = m.providerId == model?.providerId,
                testTag = "model-option",
                onClick = remember(app, id, m, t) { { chatPageOpenModelsSelect(app, id, m, t, newModel) } },
            )
        }
        SheetOption(
            title = t("chat.manageModels"),
            onClick =
                remember(app) {
                    {
                        // The sheet is closed first so it does not stay over the models page.
                        app.sheet(null) // close, then drill to management
                        app.go("models")
                    }
                },
        )
        Muted(
            t("chat.switchHint"),
            modifier = Modifier.padding(top = 8.dp),
        )
    }
}
