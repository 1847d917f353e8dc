package app.obsalin.android.ui.pages

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import app.obsalin.android.ui.AppCtx
import app.obsalin.android.ui.Palette
import app.obsalin.android.ui.SheetOption
import app.obsalin.android.ui.SheetTitle
import app.obsalin.android.ui.Strings
import app.obsalin.core.ThinkingDepth
import app.obsalin.core.UsableModel

/** Present reasoning-depth choices for the overlay */
private fun chatPageOpenDepth(app: AppCtx, t: Strings, depth: MutableState<ThinkingDepth>) {
    app.sheet {
        SheetTitle(t("chat.depth"))
        for (d in ThinkingDepth.entries) {
            // Each depth needs both a "depth.<wire>" and a "depth.<wire>.desc" string.
            val name = t("depth.${d.wire}")
            val detail = t("depth.${d.wire}.desc")
            val selected = d == depth.value
            SheetOption(name, detail, selected) {
                depth.value = d
                // Picking a depth also closes the sheet, so one tap both sets and dismisses.
                app.sheet(null)
            }
        }
    }
}

/** Put a preset prompt into the input and close the preset list */
private fun chatPagePickPreset(s: String, text: MutableState<String>, presetsOpen: MutableState<Boolean>) {
    text.value = s
    presetsOpen.value = false
}

/** Text field decoration: shows a placeholder while the input is empty */
@Composable
private fun chatPageContent(model: UsableModel?, t: Strings, p: Palette, text: String, inner: @Composable () -> Unit) {
    Box {
        if (text.isEmpty()) {
            Text(
                if (model != null) t("chat.placeholder") else t("chat.noModelPlaceholder"),
                color = p.muted,
                fontSize = 16.sp,
            )
        }
        // Drawn after the placeholder, so the field sits above it in the Box.
        inner()
    }
}

/**
 * Pick model [m]: switch the open conversation to it, or remember it for the
 * next new conversation when none is open.
 */
private fun chatPageOpenModelsSelect(app: AppCtx, conversationId: String?, m: UsableModel, t: Strings, newModel: MutableState<String>) {
    app.sheet(null)
    if (conversationId != null) {
        app.run {
            switchModel(conversationId, m)
        }
    } else {
        // Only the provider id is kept here, not the whole model, for when the next conversation
        // is created.
        newModel.value = m.providerId
    }
    // The same toast shows whether the open conversation was switched or the choice was only
    // stored.
    app.toast(t("chat.modelNext"))
}
