/*
 * Renders the chat screen and its helpers: ChatPage loads the conversation view and presets, and
 * keeps a live tail of streamed parts. It lays out a header, job strip, transcript and composer.
 * Each transcript row goes through MessageRow to either UserView or AssistantView; the assistant
 * side draws tool progress, record and draft cards, notices and the reply text. Composer actions
 * are plain functions that receive the page's MutableState holders, so sending, attaching, picking
 * a preset, depth or model writes back into the state the page reads. Core calls go through
 * app.run with a FitnessCore receiver, and some error codes become confirm dialogs that rerun the
 * same action with the user's choice.
 */
package app.obsalin.android.ui.pages

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.layout.widthIn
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.obsalin.android.ui.AppCtx
import app.obsalin.android.ui.Btn
import app.obsalin.android.ui.BtnKind
import app.obsalin.android.ui.Btns
import app.obsalin.android.ui.Chip
import app.obsalin.android.ui.Chips
import app.obsalin.android.ui.DialogButton
import app.obsalin.android.ui.DialogSpec
import app.obsalin.android.ui.ErrBox
import app.obsalin.android.ui.FeedbackButton
import app.obsalin.android.ui.Ic
import app.obsalin.android.ui.Icon
import app.obsalin.android.ui.IconButton
import app.obsalin.android.ui.LocalApp
import app.obsalin.android.ui.LocalPalette
import app.obsalin.android.ui.Markdown
import app.obsalin.android.ui.Muted
import app.obsalin.android.ui.P
import app.obsalin.android.ui.Palette
import app.obsalin.android.ui.SheetOption
import app.obsalin.android.ui.SheetTitle
import app.obsalin.android.ui.Spinner
import app.obsalin.android.ui.Strings
import app.obsalin.android.ui.Strip
import app.obsalin.android.ui.Tag
import app.obsalin.android.ui.TextButton
import app.obsalin.android.ui.load
import app.obsalin.android.ui.setState
import app.obsalin.core.AttachmentInput
import app.obsalin.core.AttachmentKind
import app.obsalin.core.CardState
import app.obsalin.core.ChatMessage
import app.obsalin.core.ConversationView
import app.obsalin.core.CoreException
import app.obsalin.core.FitnessCore
import app.obsalin.core.JobStatus
import app.obsalin.core.MessageRole
import app.obsalin.core.MessageStatus
import app.obsalin.core.MessageView
import app.obsalin.core.Part
import app.obsalin.core.PlanStatus
import app.obsalin.core.PresetPrompt
import app.obsalin.core.SendInput
import app.obsalin.core.ThinkingDepth
import app.obsalin.core.UndoState
import app.obsalin.core.UsableModel
import java.io.File
import java.util.Objects
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Draws one record card: a compact memory line for the memory table, or a bordered tile for every
 * other table, each followed by its undo control.
 */
@Composable
private fun RecordCardView(card: Part.RecordCard, state: UndoState?) {
    val app = LocalApp.current
    val palette = LocalPalette.current
    // Memory cards skip the tile: tapping the text opens the memory page, and the early return
    // keeps the tile below from also being drawn.
    if (card.table == "memory") {
        Row(
            Modifier.fillMaxWidth().padding(bottom = 10.dp).testTag("memory-card"),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Ic.Brain, 16.dp, palette.muted)
            Muted(
                app.t("card.remembered", "text" to card.summary),
                Modifier.weight(1f).padding(start = 8.dp).clickable {
                    app.go("memory")
                },
                size = 13.sp,
            )
            UndoControl(card, state)
        }
        return
    }
    // Tables without a dedicated icon, including any new table name, fall back to the user icon
    // rather than failing.
    val icon = when (card.table) {
        "weight_record" -> Ic.Scale
        "training" -> Ic.Dumbbell
        "setting" -> Ic.Bell
        "exercise" -> Ic.Book
        else -> Ic.User
    }
    // Bordered tile: icon in a soft square, bold title, one summary line.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(bottom = 10.dp)
            .clip(RoundedCornerShape(14.dp))
            .border(1.dp, palette.line, RoundedCornerShape(14.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp)
            .testTag("record-card"),
    ) {
        Box(
            Modifier.size(32.dp).clip(RoundedCornerShape(10.dp)).background(palette.soft),
            contentAlignment = Alignment.Center,
        ) { Icon(icon, 18.dp) }
        Column(Modifier.weight(1f).padding(start = 10.dp)) {
            // The title comes from a translation key built from the table name, so each table
            // shown here needs a matching card.table key.
            P(app.t("card.table.${card.table}"), size = 15.sp, weight = FontWeight.SemiBold)
            // cardSummary gets the translator and the user's units, so the summary line can be
            // localised and unit-converted rather than shown raw.
            Muted(cardSummary(card.table, card.summary, app.t, app.units), size = 14.sp)
            UndoControl(card, state)
        }
    }
}

// Shows the card that lists a draft training plan: it loads the plan,
// shows its name, weekly target and days, and offers the view and activate actions.
@Composable
private fun DraftCardView(card: Part.DraftCard) {
    val app = LocalApp.current

    val t = app.t

    val p = LocalPalette.current

    // The plan is fetched by id from the plans store; load is keyed on card.planId and given the
    // plans topic.
    val loaded by
        load(card.planId, topics = setOf("plans")) { plans.get(card.planId) }

    val plan = loaded?.value

    // Until the plan loads, or if it no longer exists, the name stored on the card is shown
    // instead.
    val name = plan?.name ?: card.name

    Column(

        modifier =
            Modifier.fillMaxWidth()
                .padding(bottom = 10.dp)
                .clip(RoundedCornerShape(16.dp))
                .border(1.dp, p.line, RoundedCornerShape(16.dp))
                .padding(horizontal = 14.dp, vertical = 12.dp)

                .testTag("draft-card")
    ) {

        Row(verticalAlignment = Alignment.CenterVertically) {
            Tag(t("card.draft"), p.link)

            Spacer(Modifier.weight(1f))

            if (card.replaced) Muted(t("card.replaced"))
        }

        P(name, Modifier.padding(top = 12.dp), weight = FontWeight.SemiBold)

        // The weekly target and the scrollable day tags need the loaded plan, so they are omitted
        // while loading or when the plan is gone.
        if (plan != null) {
            Muted(t("plan.weeklyDays", "n" to plan.weeklyTarget, "d" to plan.days.size))

            Row(
                modifier =
                    Modifier.padding(vertical = 8.dp).horizontalScroll(rememberScrollState()),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) { for (d in plan.days) Tag(d.name) }
        }

        when {
            // Still loading: no status is shown.
            loaded == null -> {}

            // The load finished but returned no plan, so the draft was removed and only a notice
            // tag is shown.
            plan == null -> Tag(t("card.draftGone"))

            plan.status == PlanStatus.Draft ->
                Btns {
                    Btn(
                        t("card.view"),
                        Modifier.weight(1f),
                        kind = BtnKind.Ghost,
                        onClick = { app.go("plan/draft") },
                        enabled = true,
                        testTag = "draft-view"
                    )

                    Btn(
                        t("card.activate"),
                        Modifier.weight(1f),
                        onClick = {
                            app.run {
                                // The toast sits after activate in the same block, so it only
                                // appears when activate returns without throwing.
                                plans.activate(card.planId)
                                app.toast(t("card.activated"))
                            }
                        },
                        enabled = true,
                        testTag = "draft-activate"
                    )
                }
            // An already-handled draft shows its final state: activated or ended.
            else ->
                Box(modifier = Modifier.padding(top = 12.dp), contentAlignment = Alignment.TopStart) {
                    // Active plans get the ok tone; every other non-draft status is labelled ended
                    // with the default tone.
                    Tag(
                        if (plan.status == PlanStatus.Active) t("card.activated") else t("card.ended"),
                        tone = if (plan.status == PlanStatus.Active) p.ok else null
                    )
                }
        }
    }
}

// Assistant message: tool progress, cards, notices, text and the copy and retry actions.
@Composable
private fun AssistantView(m: ChatMessage, parts: List<Part>, cards: List<CardState>, streaming: Boolean, isLast: Boolean, onRetry: () -> Unit) {
    val app = LocalApp.current
    val t = app.t
    val p = LocalPalette.current
    val clipboard = LocalClipboard.current
    // Tool progress parts are collected in order, so the last entry is the newest tool call.
    val tools = parts.filterIsInstance<Part.ToolProgress>()
    // Each text part is trimmed and empty ones are dropped before joining with a blank line; for
    // example, parts "Hi ", "" and " there" give "Hi\n\nthere".
    val text = parts.filterIsInstance<Part.Text>().map { it.text.trim() }.filter { it.isNotEmpty() }.joinToString("\n\n")
    // While streaming, a tool progress as the last part means that tool is
    // still running — show a spinner instead of ✓.
    val pendingTool = streaming && parts.lastOrNull() is Part.ToolProgress
    // The semantics state is "streaming" while this message streams, and otherwise the message
    // status's wire value.
    Column(Modifier.fillMaxWidth().testTag("assistant-message").semantics { setState(this, if (streaming) "streaming" else m.status.wire) }) {
        if (tools.isNotEmpty()) Column(Modifier.padding(bottom = 8.dp)) {
            tools.forEachIndexed { i, tr ->
                val doing = pendingTool && i == tools.lastIndex
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    if (doing) Spinner() else Icon(Ic.Check, 14.dp, p.muted)
                    // The label key ends in doing or done, so every tool name needs both
                    // tool.<name>.doing and tool.<name>.done strings.
                    Muted(t("tool.${tr.tool}.${if (doing) "doing" else "done"}"))
                }
            }
        }
        // Cards and notices are drawn in part order; text and tool progress parts fall through
        // here because they are drawn elsewhere.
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
        // While streaming, Markdown is drawn even for empty text, so the reply area exists before
        // the first token arrives.
        if (text.isNotEmpty() || streaming) Markdown(text)
        if (streaming && !pendingTool) Box(Modifier.size(8.dp).clip(CircleShape).background(p.fg)) // typing cursor
        // Status tags and the copy and retry actions only appear once streaming ends, so they
        // cannot act on a half-written reply.
        if (!streaming) {
            when (m.status) {
                MessageStatus.Stopped -> Tag(t("chat.stopped"))
                MessageStatus.Interrupted -> Tag(t("chat.interrupted"), tone = p.warn)
                MessageStatus.Failed -> Tag(t("chat.failed"), tone = p.warn)
                else -> {}
            }
            Row(Modifier.padding(top = 4.dp)) {
                IconButton(Ic.Copy, t("chat.copy"), size = 34.dp) { copyAssistantText(app, clipboard, text, t) } // copies the joined text parts only
                // Retry is offered only on the last message in the thread; earlier answers get
                // only copy.
                if (isLast) IconButton(Ic.Retry, t("chat.retry"), testTag = "retry", size = 34.dp) { onRetry() }
            }
        }
    }
}

// Copies the assistant reply to the clipboard on the app scope.
private fun copyAssistantText(app: AppCtx, clipboard: Clipboard, text: String, t: Strings) {
    // The copy runs in a coroutine on the app scope, so the click handler returns at once.
    app.scope.launch {
        copyToClipboard(clipboard, text, app, t)
    }
}

@Composable
private fun UserView(m: ChatMessage) {
    val p = LocalPalette.current
    // User text parts are joined with a single newline and are not trimmed, unlike the assistant's
    // text.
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
                    // Frame times are in milliseconds and shown in seconds to one decimal; for
                    // example, 1500 ms becomes "1.5s".
                    a.frames.forEach { f -> Tag("%.1fs".format(f.timeMs / 1000.0)) }
                }
            }
        }
        // An attachment-only message draws no empty bubble.
        if (text.isNotEmpty()) {
            P(text,
                Modifier.widthIn(max = 300.dp).clip(RoundedCornerShape(20.dp))
                    .background(p.soft).padding(horizontal = 14.dp, vertical = 9.dp))
        }
    }
}

// The chat page: header, transcript, presets, pending attachments and composer.
@Composable
fun ChatPage(id: String?) {
  val app = LocalApp.current
  val t = app.t
  val p = LocalPalette.current
  val context = LocalContext.current
  // A prefilled draft is taken once and cleared.
  val textState = remember { mutableStateOf(ChatPrefill.text?.also { ChatPrefill.text = null } ?: "") }
  var text by textState
  // Pending attachments are held here until a send succeeds or the user removes them one by one.
  val attsState = remember { mutableStateOf(emptyList<AttachmentInput>()) }
  var atts by attsState
  val busyAttachState = remember { mutableStateOf(false) }
  val busyAttach by busyAttachState
  val depthState = remember { mutableStateOf(ThinkingDepth.Standard) }
  val depth by depthState
  // A model picked while no conversation is open; only a new chat's first send uses it.
  val newModelState = remember { mutableStateOf<String?>(null) }
  val newModel by newModelState
  // The in-flight assistant message: its id and the parts streamed so far.
  val liveState = remember { mutableStateOf<Pair<String, List<Part>>?>(null) }
  val live by liveState
  val presetsOpenState = remember { mutableStateOf(false) }
  var presetsOpen by presetsOpenState
  // The view is null when id is null, which is the new-chat case, so the transcript starts empty.
  val view by load(id, topics = setOf("messages", "conversations", "providers")) { id?.let { chat.view(it) } }
  val presets by load(topics = setOf("presets")) { presets() }

  // Keyed on id: opening another conversation cancels this collection and starts a new one for the
  // new id.
  LaunchedEffect(id) {
    // Stream events fill the live tail; it is dropped once the conversation stops streaming.
    app.hub.events.collect(LiveEventCollector(id, app, liveState))
  }
  val m = view?.value
  val usable = app.home.usable
  // The thread's model wins; otherwise the picked or default model, else the first usable one.
  val model = m?.model
    ?: usable.firstOrNull { it.providerId == (newModel ?: app.home.settings.defaultModel) }
    ?: usable.firstOrNull()
  // Before the view loads, the page counts as not streaming, so send and not stop is shown.
  val streaming = m?.streaming ?: false
  val messages = m?.messages.orEmpty()
  val listState = rememberLazyListState()
  val tailPart = live?.second
  // Scroll on both the message count and the live part count, so the view follows a
  // reply while it streams.
  LaunchedEffect(messages.size, tailPart?.size) {
    // Index messages.size is the trailing spacer item; for example, with 3 messages at indices 0
    // to 2, the spacer is at 3.
    if (messages.isNotEmpty()) listState.animateScrollToItem(messages.size)
  }
  Column(Modifier.fillMaxWidth(), Arrangement.Top, Alignment.Start) {
    // Header: conversation list, model switcher, new chat, feedback.
    Row(Modifier.fillMaxWidth().heightIn(52.dp).padding(horizontal = 8.dp), Arrangement.Start, Alignment.CenterVertically) {
      IconButton(Ic.List, t("chat.list"), onClick = { app.go("conversations") }, testTag = "open-conversations")
      // weight(1) fills the space between the two buttons, so the whole middle is the tap target.
      Row(
        Modifier.weight(1f).clickable {
          // The switcher gets the current model and the conversation id, so it can mark the
          // current choice and either switch this thread or remember a pick for a new one.
          chatPageOpenModels(usable, app, t, model, id, newModelState)
        }.testTag("model-switch"),
        Arrangement.Center,
        Alignment.CenterVertically,
      ) {
        P(model?.modelId ?: t("chat.noModel"), size = 17.sp, weight = FontWeight.SemiBold, maxLines = 1)
        Icon(Ic.ChevDown, 16.dp)
      }
      // A new chat goes to the chat/new route; its page state is separate from this
      // conversation's.
      IconButton(Ic.NewChat, t("chat.new"), onClick = { app.go("chat/new") }, testTag = "new-chat")
      FeedbackButton()
    }
    JobStrip()
    // weight(1f) gives the transcript all the height left between the header and the composer.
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
        // Presets that resolve to an empty string, with no custom text and no usable built-in key,
        // are left out of the chips.
        presets?.value.orEmpty().map { presetText(it, t) }.filter { it.isNotEmpty() }.forEach { s ->
          Chip(s, testTag = "preset", onClick = { chatPagePickPreset(s, textState, presetsOpenState) })
        }
      }
      Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(26.dp)).border(1.dp, p.line, RoundedCornerShape(26.dp)).background(p.bg).padding(horizontal = 8.dp, vertical = 6.dp), Arrangement.Top, Alignment.Start) {
        if (atts.isNotEmpty()) Row(Modifier.horizontalScroll(rememberScrollState()).padding(4.dp), Arrangement.spacedBy(8.dp), Alignment.Top) {
          // Each remove button captures its index i and rebuilds the list without that entry.
          atts.forEachIndexed { i, a ->
            Box(Modifier.testTag("pending-attachment"), Alignment.TopStart) {
            // previewPath picks the video's first frame or the attachment path, so videos show a
            // still image.
            MediaThumb(previewPath(a))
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
          // Placeholder while the draft is empty; with no usable model it says so instead.
          decorationBox = { inner -> chatPageContent(model, t, p, text, inner) },
        )
        // One row: [attach][depth][presets] ... [send].
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
          // While picked media is being stored, a spinner replaces the attach button, which blocks
          // a second pick until attachUris clears the flag.
          if (busyAttach) Box(Modifier.size(34.dp), Alignment.Center) { Spinner() } else IconButton(Ic.Plus, t("chat.attach"), size = 34.dp, onClick = { chatPageAttach(model, app, t, busyAttachState, context, attsState) }, testTag = "attach")
          // Thinking depth picker, only for models that support it.
          if (model?.supportsThinking == true) Row(
            Modifier.height(32.dp).clip(CircleShape).border(1.dp, p.line, CircleShape)
              .clickable { chatPageOpenDepth(app, t, depthState) }.padding(horizontal = 10.dp).testTag("depth"),
            Arrangement.Start, Alignment.CenterVertically,
          ) {
            Icon(Ic.Bulb, 15.dp)
            Text(t("depth.${depth.wire}"), color = p.fg, fontSize = 13.sp)
          }
          // On an empty thread the presets are always shown, so the toggle only appears once there
          // are messages.
          if (messages.isNotEmpty()) IconButton(Ic.Spark, t("chat.presets"), size = 34.dp, onClick = { presetsOpen = !presetsOpen }, testTag = "presets-toggle")
          Spacer(Modifier.weight(1f))
          // One control: stop while streaming, send otherwise; send is dimmed and disabled
          // when there is nothing to send.
          val canSend = (text.isNotBlank() || atts.isNotEmpty()) && !streaming && !busyAttach
          Box(
            Modifier.size(36.dp).clip(CircleShape).background(
              when { streaming -> p.accent; canSend -> p.accent; else -> p.accent.copy(alpha = 0.25f) },
            ).clickable(enabled = streaming || canSend) {
              if (streaming) {
                // Stop only works for an existing conversation; with no id there is nothing to
                // stop.
                if (id != null) app.run { stopChatStream(id) }
              } else chatPageSend(model, app, textState, attsState, t, id, depthState, newModelState)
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

// One transcript row: the user's bubble, or the answer with its live parts while it streams.
@Composable
private fun MessageRow(mv: MessageView, live: List<Part>?, streaming: Boolean, current: ConversationView?, messages: List<MessageView>, id: String?, app: AppCtx, t: Strings) {
    // User messages render as a bubble and return early; every other role is drawn as an assistant
    // message.
    val msg = mv.message
    if (msg.role == MessageRole.User) return UserView(msg)
    AssistantView(
        msg, live ?: msg.parts, mv.cards, streaming && msg.id == current?.lastAssistantId,
        isLast = msg.id == messages.lastOrNull()?.message?.id,
        onRetry = { if (id != null) retryAction(id, app, t)() },
    )
}

/**
 * Sends the draft, creating a conversation when id is null, then clears the composer and opens the
 * new thread.
 */
private fun chatPageSend(
    model: UsableModel?,
    app: AppCtx,
    text: MutableState<String>,
    atts: MutableState<List<AttachmentInput>>,
    t: Strings,
    id: String?,
    depth: MutableState<ThinkingDepth>,
    newModel: MutableState<String?>,
    confirmed: Boolean = false,
) {
    // With no usable model, the button leads to adding one instead of sending.
    if (model == null) {
        app.go("model-add")
        return
    }
    val body = text.value.trim()
    // Both the body and the attachments are read from the state holders at call time, so a rerun
    // from the dialog sends the current draft.
    if (body.isEmpty() && atts.value.isEmpty()) return
    app.run({ e: Throwable ->
        var handled = false
        // The core asks for a media notice first; the dialog's send button reruns this function
        // with confirmed true, and cancel leaves the draft as it is.
        if (e is CoreException && e.code == "media_notice_required") {
            handled = true
            app.dialog(
                DialogSpec(
                    title = t("chat.mediaNoticeTitle"),
                    body = t("chat.mediaNotice"),
                    buttons =
                        listOf(
                            DialogButton(t("chat.mediaSend"), onClick = { chatPageSend(model, app, text, atts, t, id, depth, newModel, confirmed = true) }),
                            DialogButton(t("common.cancel"), ghost = true),
                        ),
                ),
            )
        }
        // The flag is the handler's result for app.run: true only for the media notice case.
        handled
    }) {
        // The setting is written before chat.send in the same block, so the confirmed send does
        // not hit the media notice again.
        if (confirmed) setSetting("media_notice_seen", "true")
        // Thinking only applies to models that support it; only a new chat
        // names the provider to use.
        val th = if (model.supportsThinking) depth.value else null
        // A new chat uses the model picked in the sheet, falling back to the current provider.
        val modelRef = if (id == null) newModel.value ?: model.providerId else null
        val r =
            chat.send(
                SendInput(id, body, atts.value, th, modelRef),
            )
        // Clearing runs only after chat.send returns, so a failed or refused send leaves the text
        // and attachments in the composer.
        text.value = ""
        atts.value = listOf()
        // A new chat moves to the conversation id returned by the send.
        if (id == null) app.go("chat/${r.conversationId}")
    }
}

/**
 * Retries the last answer; undo carries the caller's choice about records the old answer created.
 */
internal fun chatPageRetry(
    id: String?,
    app: AppCtx,
    t: Strings,
    undo: Boolean?,
) {
    if (id == null) return
    app.run({ e: Throwable ->
        var handled = false
        // When the old answer left records, a dialog asks whether to undo them. Undo and keep each
        // call this function again with undo set to true or false; cancel does nothing.
        if (e is CoreException && e.code == "has_records") {
            handled = true
            app.dialog(
                DialogSpec(
                    title = t("chat.retryTitle"),
                    body = t("chat.retryRecords"),
                    buttons =
                        listOf(
                            DialogButton(t("chat.retryUndo"), onClick = { chatPageRetry(id, app, t, undo = true) }),
                            DialogButton(t("chat.retryKeep"), ghost = true, onClick = { chatPageRetry(id, app, t, undo = false) }),
                            DialogButton(t("common.cancel"), ghost = true),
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
    // Only a known model without image support blocks picking; with no model at all the picker
    // still opens.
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
/** Stores the picked photos, and the first picked video with frames at the engine's times, off the main thread. */
private suspend fun attachUris(
    uris: List<Uri>,
    app: AppCtx,
    t: Strings,
    context: Context,
    atts: MutableState<List<AttachmentInput>>,
    busyAttach: MutableState<Boolean>,
) {
    try {
        // A Uri counts as a video only when its MIME type starts with video/; an unknown type is
        // treated as a photo.
        val (videos, photos) = uris.partition { context.contentResolver.getType(it)?.startsWith("video/") == true }
        val added = withContext(Dispatchers.IO) {
            val video = if (videos.isEmpty()) null else {
                // Frame times come from the core for the videos' duration, then attachVideo stores
                // the video with frames at those times.
                val times = app.hub.call { frameTimesOf(videoDuration(context, videos)) }
                attachVideo(context, videos, times, app)
            }
            // Photos come first in the added list, then the video if there is one.
            attachPhotos(photos, context, app) + listOfNotNull(video)
        }
        // The new items are appended to any already pending, so several picks accumulate.
        atts.value = atts.value + added
    } catch (c: CancellationException) {
        // Cancellation is rethrown, so a cancelled coroutine is not shown as an error toast.
        throw c
    } catch (e: Exception) {
        app.toast(t.error(e))
    } finally {
        // The flag is reset on success, failure and cancellation alike, so the attach button
        // always comes back.
        busyAttach.value = false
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
    // With no usable models the sheet would be empty, so the add-model page opens instead.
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

/** Present reasoning-depth choices for the overlay */
private fun chatPageOpenDepth(app: AppCtx, t: Strings, depth: MutableState<ThinkingDepth>) {
    app.sheet {
        SheetTitle(t("chat.depth"))
        // Every depth is listed; the selected one is compared with the state's value when the
        // sheet content composes.
        for (d in ThinkingDepth.entries) {
            val name = t("depth.${d.wire}")
            val detail = t("depth.${d.wire}.desc")
            val selected = d == depth.value
            SheetOption(name, detail, selected) {
                // Picking a depth only changes local state; it is read on the next send.
                depth.value = d
                app.sheet(null)
            }
        }
    }
}

/** Put a preset prompt into the input and close the preset list */
private fun chatPagePickPreset(s: String, text: MutableState<String>, presetsOpen: MutableState<Boolean>) {
    // The preset replaces the whole draft instead of adding to it.
    text.value = s
    presetsOpen.value = false
}

/** Text field decoration: shows a placeholder while the input is empty */
@Composable
private fun chatPageContent(model: UsableModel?, t: Strings, p: Palette, text: String, inner: @Composable () -> Unit) {
    Box {
        // The placeholder is drawn under the inner field in the same Box and disappears once any
        // character is typed.
        if (text.isEmpty()) {
            Text(
                if (model != null) t("chat.placeholder") else t("chat.noModelPlaceholder"),
                color = p.muted,
                fontSize = 16.sp,
            )
        }
        inner()
    }
}

/** Points conversation [conversationId] at model [m]. */
private suspend fun FitnessCore.switchModel(conversationId: String, m: UsableModel) = chat.setModel(conversationId, m.providerId)

/**
 * Pick model [m]: switch the open conversation to it, or remember it for the
 * next new conversation when none is open.
 */
private fun chatPageOpenModelsSelect(app: AppCtx, conversationId: String?, m: UsableModel, t: Strings, newModel: MutableState<String?>) {
    // The sheet closes first, whichever way the pick is applied.
    app.sheet(null)
    // An open conversation is switched in the core; with none open, the pick is kept in newModel
    // until the first send of a new chat.
    if (conversationId != null) {
        app.run {
            switchModel(conversationId, m)
        }
    } else {
        newModel.value = m.providerId
    }
    // The same toast is shown on both paths, right after the pick is applied or started.
    app.toast(t("chat.modelNext"))
}

/**
 * The text is placed in ChatPrefill before navigating, and ChatPage takes it once when it first
 * composes.
 */
fun openChatWith(app: AppCtx, text: String) { ChatPrefill.text = text; app.go("chat/new") }

fun presetText(p: PresetPrompt, t: Strings): String =
    p.text.ifEmpty { p.builtinKey?.let { t("preset.$it") } ?: "" }

/** A file Uri for the stored media at [path] (FileMedia keeps it under filesDir/media), or null when it is missing. */
fun AppCtx.mediaUri(path: String): Uri? =
    File(File(appContext.filesDir, "media"), path.replace("/", "__")).takeIf { it.exists() }?.let { Uri.fromFile(it) }

/** Attachment thumbnail: the decoded image, or an empty tile while it is missing. */
@Composable
fun MediaThumb(path: String, size: Dp = 84.dp) {
    val app = LocalApp.current
    // produceState is keyed on path, so a new path decodes again; it starts at null, so the empty
    // tile shows until decoding finishes.
    val bmp by produceState<ImageBitmap?>(null, path) {
        // Decode the local image off the main thread (null if it can't be read).
        value = withContext(Dispatchers.IO) {
            val u = app.mediaUri(path) ?: return@withContext null
            try {
                // Any exception while opening or decoding gives null, which leaves the tile empty
                // instead of failing the composition.
                val b = app.appContext.contentResolver.openInputStream(u)?.use { BitmapFactory.decodeStream(it) }
                b?.asImageBitmap()
            } catch (_: Exception) { null }
        }
    }
    val p = LocalPalette.current
    // The tile is 1.4 times as wide as it is tall; the default 84 dp gives about 117.6 by 84 dp,
    // and the image is cropped to fill it.
    Box(
        Modifier.size(size * 1.4f, size).clip(RoundedCornerShape(14.dp))
            .background(p.soft2), contentAlignment = Alignment.TopStart,
    ) {
        bmp?.let { Image(it, null, Modifier.matchParentSize(), contentScale = ContentScale.Crop) }
    }
}

fun previewPath(a: AttachmentInput): String =
    if (a.kind == AttachmentKind.Video) a.frames.firstOrNull()?.filePath ?: a.path else a.path

/** Undoes the record change behind [card]. */
private suspend fun FitnessCore.undoCard(card: Part.RecordCard) = changes.undo(card.changeId)

@Composable
fun UndoControl(card: Part.RecordCard, state: UndoState?) {
    val app = LocalApp.current; val t = app.t
    // Null or any other state draws nothing; only Available offers an action, and the other listed
    // states show a note.
    when (state) {
        // The undo goes through app.run, so failures are handled there; the card's state changes
        // when the data is reloaded.
        UndoState.Available -> TextButton(t("card.undo"), testTag = "undo") { app.run { undoCard(card) } }
        UndoState.Undone -> Muted(t("card.undone"))
        UndoState.InUse -> Muted(t("card.inUse"))
        UndoState.Modified -> Muted(t("card.modified"))
        else -> {}
    }
}

// Status strip for the current generation job, with the matching action.
@Composable
fun JobStrip() {
  val app = LocalApp.current
  val t = app.t
  val palette = LocalPalette.current
  // With no current job the strip is not drawn at all.
  val job = app.home.job ?: return
  when (job.status) {
    JobStatus.Running -> Strip(t("job.running"), tag = "job-strip", busy = true)
    JobStatus.WaitingModel ->
      Strip(
        t("job.waiting"),
        t("job.configure"),
        palette.warn,
        "job-strip",
        onAction = remember(app) { { app.go("model-add") } },
      )
    JobStatus.Failed ->
      Strip(
        t("job.failed", "error" to (job.error ?: "")),
        t("job.retry"),
        palette.danger,
        "job-strip",
        onAction = remember(app) { { app.run { setup.retry() } } },
      )
    else -> {}
  }
}

class ChatSyntheticBackport0

object CardTypeSwitch {
    // Index of the first part type matching at or after selector; -1 for null, -2 for no match.
    @JvmStatic
    fun switchDispatch(obj: Any?, selector: Int): Int {
        // Objects.checkIndex throws IndexOutOfBoundsException unless selector is 0 to 3.
        Objects.checkIndex(selector, 4)
        if (obj == null) {
            return -1
        }
        // Each check needs selector at or below its index, so a higher selector skips earlier
        // types; for example, selector 1 with a RecordCard returns -2.
        if (selector <= 0 && obj is Part.RecordCard) {
            return 0
        }
        if (selector <= 1 && obj is Part.DraftCard) {
            return 1
        }
        if (selector <= 2 && obj is Part.Notice) {
            return 2
        }
        // Selector 3 has no matching type, so any non-null object gives -2 for it.
        return -2
    }
}
