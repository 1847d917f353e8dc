/*
 * Puts text on the Compose clipboard as a plain-text clip, then shows a localized confirmation
 * toast.
 */
package app.obsalin.android.ui.pages

import android.content.ClipData

import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.platform.toClipEntry

import app.obsalin.android.ui.AppCtx
import app.obsalin.android.ui.Strings

internal suspend fun copyToClipboard(clipboard: Clipboard, text: String, app: AppCtx, t: Strings) {
    clipboard.setClipEntry(ClipData.newPlainText("", text).toClipEntry())
    // The toast appears only after the suspending clipboard write has returned.
    app.toast(t("chat.copied"))
}
