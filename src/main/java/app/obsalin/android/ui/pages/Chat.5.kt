package app.obsalin.android.ui.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.obsalin.android.ui.Chip
import app.obsalin.android.ui.Chips
import app.obsalin.android.ui.FeedbackButton
import app.obsalin.android.ui.Ic
import app.obsalin.android.ui.Icon
import app.obsalin.android.ui.IconButton
import app.obsalin.android.ui.LocalApp
import app.obsalin.android.ui.LocalPalette
import app.obsalin.android.ui.Muted
import app.obsalin.android.ui.P
import app.obsalin.android.ui.Spinner
import app.obsalin.android.ui.load
import app.obsalin.core.AttachmentInput
import app.obsalin.core.CoreEvent
import app.obsalin.core.Part
import app.obsalin.core.ThinkingDepth

// The chat page: header, transcript, presets, pending attachments and composer.
@Composable
fun ChatPage(id: String?) {
  val app = LocalApp.current
  val t = app.t
  val p = LocalPalette.current
  val context = LocalContext.current
  // A prefilled draft is taken once and cleared.
  var text by remember { mutableStateOf(ChatPrefill.text?.also { ChatPrefill.text = null } ?: "") }
  var atts by remember { mutableStateOf(emptyList<AttachmentInput>()) }
  var busyAttach by remember { mutableStateOf(false) }
  var depth by remember { mutableStateOf(ThinkingDepth.Standard) }
  var newModel by remember { mutableStateOf<String?>(null) }
  // The in-flight assistant message: its id and the parts streamed so far.
  var live by remember { mutableStateOf<Pair<String, List<Part>>?>(null) }
  var presetsOpen by remember { mutableStateOf(false) }
  val view by load(id, deps = setOf("messages", "conversations", "providers")) { id?.let { chat.view(it) } }
  val presets by load(deps = setOf("presets")) { presets() }

  // Keyed on id: switching conversations cancels this collector and starts one that filters on the
  // new id.
  LaunchedEffect(id) {
    app.hub.events.collect { ev ->
      // Notices are app-wide; streaming events count only for this conversation.
      when (ev) {
        is CoreEvent.AssistantId -> if (ev.conversation == id) live = ev.assistant to emptyList()
        is CoreEvent.Streaming -> if (ev.conversation == id) {
          // Streaming events that arrive before an AssistantId for this conversation are ignored,
          // because live is still null.
          live?.let { (assistant, parts) ->
            val last = parts.lastOrNull()
            // Only an open tail merges; an event without a chunk clears the open tail.
            val next = ev.chunk?.let { chunk ->
              val body = if (last is Part.Open) ctxOpenText(last) else null
              // ctxOpenUpdate returns null when the chunk cannot extend the current open text.
              // Then an empty tail drops the last part, and any other chunk starts a new open
              // part.
              val merged = body?.let { ctxOpenUpdate(it, chunk.segment, chunk.content, chunk.tail) }
              // A merge replaces the old tail rather than adding to it: [A, Open] becomes [A,
              // Open'], not [A, Open, Open'].
              if (merged != null) parts.dropLast(1) + Part.Open(merged.first, merged.second, false)
              else if (chunk.tail.isEmpty()) parts.dropLast(1)
              else parts + Part.Open(chunk.content, chunk.segment, false)
            } ?: parts.dropLastWhile { it is Part.Open }
            // A new pair is assigned rather than changing the old one, so the state change
            // triggers recomposition.
            live = assistant to next
          }
        }
        is CoreEvent.Conversation -> if (ev.conversation == id) live = null
        is CoreEvent.Notice -> app.presentNotice(ev)
        is CoreEvent.Task -> updateTask(app.tasks, ev.task)
        else -> {}
      }
    }
  }
  val m = view?.value
  val usable = app.home.usable
  // The thread's model wins; otherwise the picked or default model, else the first usable one.
  val model = m?.model
    ?: usable.firstOrNull { it.providerId == (newModel ?: app.home.settings.defaultModel) }
    ?: usable.firstOrNull()
  // Until the view loads, m is null. The thread then counts as idle and empty, which shows the
  // greeting and the presets.
  val streaming = m?.streaming ?: false
  val messages = m?.messages.orEmpty()
  val listState = rememberLazyListState()
  val tailPart = live?.second
  // Scroll on both the message count and the live part count, so the view follows a
  // reply while it streams.
  LaunchedEffect(messages.size, tailPart?.size) {
    // Index messages.size is the trailing Spacer, one past the last message. The guard skips
    // scrolling while the greeting shows, because the LazyColumn is not composed then.
    if (messages.isNotEmpty()) listState.animateScrollToItem(messages.size)
  }
  Column(Modifier.fillMaxWidth(), Arrangement.Top, Alignment.Start) {
    // Header: conversation list, model switcher, new chat, feedback.
    Row(Modifier.fillMaxWidth().heightIn(52.dp).padding(horizontal = 8.dp), Arrangement.Start, Alignment.CenterVertically) {
      IconButton(Ic.List, t("chat.list"), onClick = { app.go("conversations") }, testTag = "open-conversations")
      // weight(1) fills the space between the two buttons, so the whole middle is the tap target.
      Row(
        Modifier.weight(1f).clickable {
          // The pick lands in newModel, which only decides the model when the thread has none of
          // its own.
          openModels(usable, app, t, model, id) { newModel = it }
        }.testTag("model-switch"),
        Arrangement.Center,
        Alignment.CenterVertically,
      ) {
        P(model?.modelId ?: t("chat.noModel"), size = 17.sp, weight = FontWeight.SemiBold, maxLines = 1)
        Icon(Ic.ChevDown, 16.dp)
      }
      IconButton(Ic.NewChat, t("chat.new"), onClick = { app.go("chat/new") }, testTag = "new-chat")
      FeedbackButton()
    }
    JobStrip()
    // weight(1f) gives the transcript all the leftover height, which keeps the composer at the
    // bottom.
    Box(Modifier.weight(1f).fillMaxWidth(), Alignment.TopStart) {
      if (messages.isEmpty()) {
        Column(Modifier.fillMaxWidth().padding(start = 12.dp, top = 120.dp, end = 12.dp), Arrangement.Top, Alignment.CenterHorizontally) {
          P(t("chat.greet"), size = 24.sp, weight = FontWeight.Bold)
          Muted(t("chat.greetSub"), size = 15.sp, align = TextAlign.Center)
        }
      } else LazyColumn(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp), state = listState,
        verticalArrangement = Arrangement.spacedBy(18.dp),
      ) {
        // Keyed by message id so the live tail row is not recomposed as it grows.
        items(messages, key = { it.message.id }) { mv ->
          // The row whose id the live pair carries renders the streamed parts in place.
          MessageRow(mv, live?.takeIf { it.first == mv.message.id }?.second, streaming, current = m, messages, id, app, t)
        }
        // Trailing item: the scroll target past the last message.
        item {
          Spacer(Modifier.height(8.dp))
        }
      }
    }
    // Presets above the composer box; the box holds pending attachments, the text field
    // and the toolbar: [+][depth][presets] ...... [send].
    Column(Modifier.fillMaxWidth().padding(start = 12.dp, top = 6.dp, end = 12.dp, bottom = 10.dp), Arrangement.Top, Alignment.Start) {
      // Presets show on a fresh thread, or on a used one when toggled open.
      if (messages.isEmpty() || presetsOpen) Chips {
        // Presets whose text comes out empty are skipped, so no blank chips show.
        presets?.value.orEmpty().map { presetText(it, t) }.filter { it.isNotEmpty() }.forEach { s ->
          Chip(s, testTag = "preset", onClick = { text = s; presetsOpen = false })
        }
      }
      Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(26.dp)).border(1.dp, p.line, RoundedCornerShape(26.dp)).background(p.bg).padding(horizontal = 8.dp, vertical = 6.dp), Arrangement.Top, Alignment.Start) {
        if (atts.isNotEmpty()) Row(Modifier.horizontalScroll(rememberScrollState()).padding(4.dp), Arrangement.spacedBy(8.dp), Alignment.Top) {
          atts.forEachIndexed { i, a ->
            Box(Modifier.testTag("pending-attachment"), Alignment.TopStart) {
            MediaThumb(previewPath(a))
            // Removal is by position, so of two equal attachments only the tapped one is removed.
            Box(
              Modifier.align(Alignment.TopEnd).padding(4.dp).size(22.dp).clip(CircleShape)
                .background(Color(0x8C000000)).clickable { atts = atts.filterIndexed { idx, _ -> idx != i } },
              Alignment.Center,
            ) { Icon(Ic.X, 14.dp, Color.White, t("common.remove")) }
            }
          }
        }
        BasicTextField(
          value = text, onValueChange = { text = it },
          modifier = Modifier.fillMaxWidth().padding(start = 8.dp, top = 8.dp, end = 8.dp, bottom = 4.dp).testTag("composer").semantics { contentDescription = t("chat.placeholder") },
          textStyle = TextStyle(color = p.fg, fontSize = 16.sp),
          maxLines = 6,
          cursorBrush = SolidColor(p.fg),
          decorationBox = { inner ->
            // Placeholder while the draft is empty.
            Box {
              // With no usable model, the placeholder says so instead of prompting for input.
              if (text.isEmpty()) Text(if (model == null) t("chat.noModel") else t("chat.placeholder"), color = p.fg.copy(alpha = 0.4f), fontSize = 16.sp)
              inner()
            }
          },
        )
        // One row: [attach][depth][presets] ... [send].
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
          // While an attachment is being prepared, the button turns into a spinner, so a second
          // attach cannot start.
          if (busyAttach) Box(Modifier.size(34.dp), Alignment.Center) { Spinner() } else IconButton(Ic.Plus, t("chat.attach"), size = 34.dp, onClick = { attach(model, app, t, { busyAttach = it }, context) { atts = atts + it } }, testTag = "attach")
          // Thinking depth picker, only for models that support it.
          if (model?.supportsThinking == true) Row(
            Modifier.height(32.dp).clip(CircleShape).border(1.dp, p.line, CircleShape)
              .clickable { openDepth(app, t, depth) { depth = it } }.padding(horizontal = 10.dp).testTag("depth"),
            Arrangement.Start, Alignment.CenterVertically,
          ) {
            Icon(Ic.Bulb, 15.dp)
            Text(t("depth.${depth.wire}"), color = p.fg, fontSize = 13.sp)
          }
          // The toggle is hidden on a fresh thread, because presets are always shown there.
          if (messages.isNotEmpty()) IconButton(Ic.Spark, t("chat.presets"), size = 34.dp, onClick = { presetsOpen = !presetsOpen }, testTag = "presets-toggle")
          Spacer(Modifier.weight(1f))
          // One control: stop while streaming, send otherwise; send is dimmed and disabled
          // when there is nothing to send.
          val canSend = (text.isNotBlank() || atts.isNotEmpty()) && !streaming && !busyAttach
          Box(
            Modifier.size(36.dp).clip(CircleShape).background(
              when { streaming -> p.accent; canSend -> p.accent; else -> p.accent.copy(alpha = 0.25f) },
            ).clickable(enabled = streaming || canSend) {
              // send gets the draft and attachments as they are at tap time. They are cleared only
              // through the callback it is given.
              if (streaming) {
                // streaming only becomes true once a view has loaded, and loading needs an id. The
                // check also narrows id for the call.
                if (id != null) app.run { chat.stop(id) }
              } else send(model, app, text, atts, t, id, depth, { text = ""; atts = emptyList() }) { newModel = it }
            }.testTag(if (streaming) "stop" else "send"),
            Alignment.Center,
          ) {
            Icon(
              if (streaming) Ic.Stop else Ic.Up,
              if (streaming) 16.dp else 18.dp,
              p.accentFg,
              if (streaming) t("chat.stop") else t("chat.send"),
            )
          }
        }
      }
    }
  }
}
