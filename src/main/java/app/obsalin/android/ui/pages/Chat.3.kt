package app.obsalin.android.ui.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.obsalin.android.ui.ErrBox
import app.obsalin.android.ui.Ic
import app.obsalin.android.ui.Icon
import app.obsalin.android.ui.IconButton
import app.obsalin.android.ui.LocalApp
import app.obsalin.android.ui.LocalPalette
import app.obsalin.android.ui.Markdown
import app.obsalin.android.ui.Muted
import app.obsalin.android.ui.Spinner
import app.obsalin.android.ui.Tag
import app.obsalin.android.ui.state
import app.obsalin.core.CardState
import app.obsalin.core.ChatMessage
import app.obsalin.core.MessageStatus
import app.obsalin.core.Part

// Assistant message: tool progress, cards, notices, text and the copy and retry actions.
@Composable
private fun AssistantView(m: ChatMessage, parts: List<Part>, cards: List<CardState>, streaming: Boolean, isLast: Boolean, onRetry: () -> Unit) {
    val app = LocalApp.current
    val t = app.t
    val p = LocalPalette.current
    val clipboard = LocalClipboard.current
    val tools = parts.filterIsInstance<Part.ToolProgress>()
    // Text parts are trimmed and whitespace-only parts dropped before joining with a blank line,
    // so ["Hi ", "  ", "there"] becomes "Hi\n\nthere".
    val text = parts.filterIsInstance<Part.Text>().map { it.text.trim() }.filter { it.isNotEmpty() }.joinToString("\n\n")
    // While streaming, a tool progress as the last part means that tool is
    // still running — show a spinner instead of ✓.
    val pendingTool = streaming && parts.lastOrNull() is Part.ToolProgress
    // The state semantic reads "streaming" until streaming ends, then the status's wire value.
    Column(Modifier.fillMaxWidth().testTag("assistant-message").semantics { state = if (streaming) "streaming" else m.status.wire }) {
        if (tools.isNotEmpty()) Column(Modifier.padding(bottom = 8.dp)) {
            tools.forEachIndexed { i, tr ->
                val doing = pendingTool && i == tools.lastIndex
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    if (doing) Spinner() else Icon(Ic.Check, 14.dp, p.muted)
                    Muted(t("tool.${tr.tool}.${if (doing) "doing" else "done"}"))
                }
            }
        }
        // Parts render in their stored order; a record card whose changeId has no entry in cards
        // gets a null state.
        parts.forEach { part ->
            when (part) {
                is Part.RecordCard -> RecordCardView(part, cards.find { it.changeId == part.changeId }?.state)
                is Part.DraftCard -> DraftCardView(part)
                is Part.Notice -> ErrBox(
                    if (part.code == "tool_limit") t("chat.toolLimit", "tool" to (if (part.detail.isNotEmpty()) t("tool.${part.detail}.done") else "")) // tool.xxx.done
                    else if (part.detail == "api_key_missing") t("err.api_key_missing") else t("chat.error", "detail" to part.detail),
                )
                else -> {}
            }
        }
        // While streaming, Markdown is shown even with no text yet.
        if (text.isNotEmpty() || streaming) Markdown(text)
        // The cursor is hidden while a tool is pending, so the spinner is the only activity
        // marker.
        if (streaming && !pendingTool) Box(Modifier.size(8.dp).clip(CircleShape).background(p.fg)) // typing cursor
        // Status tags and the copy and retry actions appear only once streaming has ended.
        if (!streaming) {
            when (m.status) {
                MessageStatus.Stopped -> Tag(t("chat.stopped"))
                MessageStatus.Interrupted -> Tag(t("chat.interrupted"), tone = p.warn)
                MessageStatus.Failed -> Tag(t("chat.failed"), tone = p.warn)
                else -> {}
            }
            Row(Modifier.padding(top = 4.dp)) {
                IconButton(Ic.Copy, t("chat.copy"), size = 34.dp) { copyAssistantText(app, clipboard, text, t) } // copies the joined text parts only
                // Retry is offered only on the last message.
                if (isLast) IconButton(Ic.Retry, t("chat.retry"), testTag = "retry", size = 34.dp) { onRetry() }
            }
        }
    }
}
