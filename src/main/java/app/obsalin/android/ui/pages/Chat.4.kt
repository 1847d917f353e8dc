package app.obsalin.android.ui.pages

import android.content.ClipData
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import app.obsalin.android.ui.AppCtx
import app.obsalin.android.ui.LocalPalette
import app.obsalin.android.ui.P
import app.obsalin.android.ui.Strings
import app.obsalin.android.ui.Tag
import app.obsalin.core.AttachmentKind
import app.obsalin.core.ChatMessage
import app.obsalin.core.Part

import kotlinx.coroutines.launch

// Copies the assistant reply to the clipboard on the app scope.
private fun launchAssistantView(app: AppCtx, clipboard: Clipboard, text: String, t: Strings) {
    app.scope.launch {
        // setClipEntry suspends, so it runs in a coroutine; the toast shows only after the entry
        // is set.
        clipboard.setClipEntry(ClipEntry(ClipData.newPlainText(null, text)))
        app.toast(t.copied)
    }
}

@Composable
private fun UserView(m: ChatMessage) {
    val p = LocalPalette.current
    // Only text parts are shown, joined by newlines; a message with no text parts yields an empty
    // string.
    val text = m.parts.filterIsInstance<Part.Text>().joinToString("\n") { it.text }
    Column(Modifier.fillMaxWidth().testTag("user-message"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.End) {
        if (m.attachments.isNotEmpty()) {
            Row(
                Modifier.horizontalScroll(rememberScrollState())
                    .padding(bottom = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top
            ) {
                m.attachments.forEach { a ->
                    val path = if (a.kind == AttachmentKind.Video) a.frames.firstOrNull()?.filePath ?: a.filePath else a.filePath
                    MediaThumb(path)
                }
            }
            // Show the picked frame times for video attachments.
            m.attachments.filter { it.kind == AttachmentKind.Video }.forEach { a ->
                Row(Modifier.padding(bottom = 6.dp)
                        .horizontalScroll(rememberScrollState())
                        .testTag("frames"),
                    horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                    // Labels are seconds with one decimal, e.g. timeMs 1500 gives "1.5s"; format
                    // uses the default locale, so the separator may be a comma.
                    a.frames.forEach { f -> Tag("%.1fs".format(f.timeMs / 1000.0)) }
                }
            }
        }
        // The bubble is skipped for attachment-only messages.
        if (text.isNotEmpty()) {
            P(text,
                Modifier.widthIn(max = 300.dp).clip(RoundedCornerShape(20.dp))
                    .background(p.soft).padding(horizontal = 14.dp, vertical = 9.dp))
        }
    }
}
