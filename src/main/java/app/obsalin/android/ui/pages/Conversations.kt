/*
 * Renders the conversation list screen with a search box, where each row can slide left to reveal
 * rename and delete actions. ConversationsPage keeps the query and the id of the one open row, and
 * loads the list with chat.list(q). Each ConversationRow gets whether it is open and a setter. The
 * row's swipe, tap and More button all report back through that setter, so opening one row closes
 * any other.
 */
package app.obsalin.android.ui.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.obsalin.android.ui.DialogButton
import app.obsalin.android.ui.DialogSpec
import app.obsalin.android.ui.Empty
import app.obsalin.android.ui.Ic
import app.obsalin.android.ui.IconButton
import app.obsalin.android.ui.Input
import app.obsalin.android.ui.LocalApp
import app.obsalin.android.ui.LocalPalette
import app.obsalin.android.ui.Muted
import app.obsalin.android.ui.P
import app.obsalin.android.ui.Page
import app.obsalin.android.ui.TopBar
import app.obsalin.android.ui.dayLabel
import app.obsalin.android.ui.load
import app.obsalin.android.ui.localDate
import app.obsalin.core.ConversationItem

/**
 * Both action boxes and the dialogs they open work on item.conversation. Passing null to setOpen
 * closes the row, and passing the conversation id opens it.
 */
@Composable
private fun ConversationRow(item: ConversationItem, open: Boolean, setOpen: (String?) -> Unit) {
  val app = LocalApp.current
  val t = app.t
  val p = LocalPalette.current
  val c = item.conversation
  Box(Modifier.fillMaxWidth().testTag("conversation-row")) {
    // Rename/delete actions lie under the opaque row content and show when it is offset.
    Row(Modifier.matchParentSize(), horizontalArrangement = Arrangement.End) {
      // Each action box is 76dp wide, so the 152dp offset below uncovers both boxes exactly. The
      // rename dialog is prefilled with the current title, and Save receives the edited title.
      Box(Modifier.width(76.dp).fillMaxHeight().background(Color(0xFF8E8E93)).clickable {
        app.dialog(
          DialogSpec(
            t("conv.rename"), null, c.title,
            listOf(
              DialogButton(t("common.save"), onClick = { title ->
                app.run { chat.rename(c.id, title) }
                setOpen(null)
              }),
              DialogButton(t("common.cancel"), ghost = true),
            ),
          ),
        )
      }.testTag("conversation-rename"), contentAlignment = Alignment.Center) {
        Text(t("conv.renameShort"), color = Color.White, fontSize = 14.sp)
      }
      // This dialog passes null for the input, so it shows only the title and hint and asks for
      // confirmation.
      Box(Modifier.width(76.dp).fillMaxHeight().background(p.danger).clickable {
        app.dialog(
          DialogSpec(
            t("conv.delete"), t("conv.deleteHint"), null,
            listOf(
              DialogButton(t("common.delete"), danger = true, onClick = {
                app.run { chat.delete(c.id) }
                setOpen(null)
              }),
              DialogButton(t("common.cancel"), ghost = true),
            ),
          ),
        )
      }.testTag("conversation-delete"), contentAlignment = Alignment.Center) {
        Text(t("common.delete"), color = Color.White, fontSize = 14.sp)
      }
    }
    Column(
      Modifier.fillMaxWidth().offset(x = if (open) (-152).dp else 0.dp).background(p.bg)
        .pointerInput(c.id) {
          // The check uses the horizontal delta of each drag event. For example, a -25 delta opens
          // the row, 25 closes it, and 10 does nothing.
          detectHorizontalDragGestures { _, drag -> if (drag < -20f) setOpen(c.id) else if (drag > 20f) setOpen(null) }
        }
        .clickable { if (open) setOpen(null) else app.go("chat/${c.id}") }.padding(horizontal = 4.dp, vertical = 12.dp),
    ) {
      Row(verticalAlignment = Alignment.CenterVertically) {
        P(c.title, Modifier.weight(1f), weight = FontWeight.SemiBold, maxLines = 1)
        // The date label comes from lastActiveAt converted to a local date.
        Muted(dayLabel(localDate(c.lastActiveAt), t))
        // The More button toggles the row, so it opens and closes it without a swipe.
        IconButton(Ic.More, t("common.more"), size = 30.dp, testTag = "conversation-more") {
          setOpen(if (open) null else c.id)
        }
      }
      Muted(item.preview, Modifier.padding(end = 8.dp))
    }
  }
  HorizontalDivider(color = p.line)
}

// Screen: conversation index. 会话页
@Composable
fun ConversationsPage() {
  val app = LocalApp.current
  val t = app.t
  var q by remember { mutableStateOf("") }
  // Holds the id of the single revealed row, or null when every row is closed.
  var open by remember { mutableStateOf<String?>(null) }
  // The list is loaded through load with chat.list(q), keyed on q and the two topic names.
  val list by load(q, topics = setOf("conversations", "messages")) { chat.list(q) }

  Page(topBar = {
    TopBar(t("conv.title"), { app.go("chat/new") }, actions = {
      IconButton(Ic.NewChat, t("chat.new")) { app.go("chat/new") }
    })
  }) {
    Input(q, { q = it }, ph = t("conv.search"), tag = "conversation-search")
    Muted(t("conv.swipeHint"), Modifier.padding(vertical = 8.dp))  // 侧滑操作

    when (val items = list?.value) {
      // A null value means nothing has loaded yet, so nothing is drawn instead of an empty-state
      // message.
      null -> Unit
      else -> if (items.isEmpty()) {
        // The empty state depends on the query: a non-empty q shows the not-found texts, and an
        // empty q shows the no-conversations texts.
        Empty(if (q.isNotEmpty()) t("conv.notFound") else t("conv.none"), if (q.isNotEmpty()) t("conv.notFoundHint") else t("conv.noneHint"))
      } else {
        // Only the row whose id equals open is drawn shifted.
        items.forEach { ConversationRow(it, open == it.conversation.id) { id -> open = id } }
      }
    }
  }
}
