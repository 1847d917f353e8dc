package app.obsalin.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Adds [tag] as a test tag when one is given. */
internal fun Modifier.tagged(tag: String?): Modifier = if (tag != null) testTag(tag) else this

/** Exposes a row's state (e.g. a set result) to the semantics tree. */
fun setState(receiver: SemanticsPropertyReceiver, state: String) {
    receiver.stateDescription = state
}

/** Body text. */
@Composable
fun P(
    text: String,
    modifier: Modifier = Modifier,
    size: TextUnit = 16.sp,
    weight: FontWeight? = null,
    color: Color = LocalPalette.current.fg,
    maxLines: Int = Int.MAX_VALUE,
    align: TextAlign? = null,
) {
    Text(
        text, modifier, color = color, fontSize = size, fontWeight = weight, maxLines = maxLines,
        overflow = TextOverflow.Ellipsis, textAlign = align, lineHeight = size * 1.4f,
    )
}

/** Secondary text in the muted color. */
@Composable
fun Muted(text: String, modifier: Modifier = Modifier, size: TextUnit = 14.sp, align: TextAlign? = null) {
    P(text, modifier, size = size, color = LocalPalette.current.muted, align = align)
}

/** A page: its top bar, then the scrolling content column. */
@Composable
fun Page(topBar: @Composable () -> Unit = {}, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxSize()) {
        topBar()
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())
                .padding(start = 16.dp, end = 16.dp, bottom = 24.dp),
            content = content,
        )
    }
}

/** Title bar with an optional back arrow and actions at the end. */
@Composable
fun TopBar(title: String, onBack: (() -> Unit)? = null, actions: @Composable RowScope.() -> Unit = {}) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = 52.dp).padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (onBack != null) IconButton(Ic.Back, LocalApp.current.t("common.back"), testTag = "back", onClick = onBack)
        P(
            title, Modifier.weight(1f).padding(horizontal = if (onBack != null) 4.dp else 8.dp),
            size = 17.sp, weight = FontWeight.SemiBold, maxLines = 1,
        )
        actions()
    }
}

@Composable
fun Section(title: String) {
    P(title, Modifier.padding(top = 20.dp, bottom = 8.dp), size = 13.sp, weight = FontWeight.SemiBold, color = LocalPalette.current.muted)
}

@Composable
fun SheetTitle(text: String) {
    P(text, Modifier.padding(vertical = 12.dp), size = 17.sp, weight = FontWeight.SemiBold)
}

/** A labelled form field. */
@Composable
fun Field(label: String, content: @Composable () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(bottom = 12.dp)) {
        Muted(label, Modifier.padding(bottom = 6.dp), size = 13.sp)
        content()
    }
}

/** Rounded outlined box around a list of items. */
@Composable
fun Group(content: @Composable ColumnScope.() -> Unit) {
    val p = LocalPalette.current
    Column(
        Modifier.fillMaxWidth().padding(vertical = 8.dp).clip(RoundedCornerShape(12.dp))
            .border(1.dp, p.line, RoundedCornerShape(12.dp)),
        content = content,
    )
}

@Composable
fun Card(highlight: Boolean = false, tag: String? = null, content: @Composable ColumnScope.() -> Unit) {
    val p = LocalPalette.current
    Column(
        Modifier.fillMaxWidth().padding(vertical = 6.dp).clip(RoundedCornerShape(14.dp))
            .background(if (highlight) p.soft else p.bg)
            .border(1.dp, if (highlight) p.accent else p.line, RoundedCornerShape(14.dp))
            .padding(14.dp).tagged(tag),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        content = content,
    )
}

/** A list row with a title, an optional second line and a chevron when it opens something. */
@Composable
fun Item(title: String, sub: String? = null, tag: String? = null, onClick: (() -> Unit)? = null) {
    val p = LocalPalette.current
    Row(
        Modifier.fillMaxWidth().let { if (onClick != null) it.clickable(onClick = onClick) else it }
            .padding(horizontal = 14.dp, vertical = 12.dp).tagged(tag),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f)) {
            P(title)
            if (!sub.isNullOrEmpty()) Muted(sub, size = 13.sp)
        }
        if (onClick != null) Icon(Ic.Chev, 18.dp, p.muted)
    }
}

/** A selectable row with a radio mark (one choice among several). */
@Composable
fun Option(title: String, sub: String? = null, selected: Boolean = false, tag: String? = null, onClick: () -> Unit) {
    val p = LocalPalette.current
    Row(
        Modifier.fillMaxWidth().padding(bottom = 8.dp).clip(RoundedCornerShape(12.dp))
            .border(if (selected) 2.dp else 1.dp, if (selected) p.fg else p.line, RoundedCornerShape(12.dp))
            .selectable(selected, role = Role.RadioButton, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 10.dp).tagged(tag),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f)) {
            P(title, weight = FontWeight.SemiBold)
            if (!sub.isNullOrEmpty()) Muted(sub, size = 13.sp)
        }
        if (selected) Icon(Ic.Check, 18.dp, p.fg)
    }
}

/** A row in a bottom sheet. */
@Composable
fun SheetOption(
    title: String,
    subtitle: String? = null,
    selected: Boolean = false,
    testTag: String? = null,
    onClick: () -> Unit,
) {
    val p = LocalPalette.current
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
            .background(if (selected) p.soft else Color.Transparent)
            .selectable(selected, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 12.dp).tagged(testTag),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f)) {
            P(title)
            if (!subtitle.isNullOrEmpty()) Muted(subtitle, size = 13.sp)
        }
        if (selected) Icon(Ic.Check, 18.dp, p.fg)
    }
}

/** A small colored label; [tone] colors its text and border. */
@Composable
fun Tag(text: String, tone: Color? = null) {
    val p = LocalPalette.current
    val c = tone ?: p.muted
    Text(
        text, color = c, fontSize = 12.sp,
        modifier = Modifier.padding(end = 4.dp).clip(RoundedCornerShape(6.dp))
            .border(1.dp, c, RoundedCornerShape(6.dp)).padding(horizontal = 6.dp, vertical = 2.dp),
    )
}

/** A hint box in the soft color. */
@Composable
fun Note(text: String) {
    val p = LocalPalette.current
    P(text, Modifier.fillMaxWidth().padding(vertical = 8.dp).clip(RoundedCornerShape(10.dp)).background(p.soft).padding(12.dp), size = 14.sp)
}

/** An error message box. */
@Composable
fun ErrBox(text: String) {
    val p = LocalPalette.current
    Row(
        Modifier.fillMaxWidth().padding(vertical = 6.dp).clip(RoundedCornerShape(10.dp))
            .border(1.dp, p.danger, RoundedCornerShape(10.dp)).padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Icon(Ic.Alert, 18.dp, p.danger)
        P(text, size = 14.sp, color = p.danger)
    }
}

/** The empty state of a page or list: a title, a hint and optional actions. */
@Composable
fun Empty(title: String, hint: String? = null, actions: (@Composable () -> Unit)? = null) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 40.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        P(title, weight = FontWeight.SemiBold, align = TextAlign.Center)
        if (!hint.isNullOrEmpty()) Muted(hint, align = TextAlign.Center)
        actions?.invoke()
    }
}

@Composable
fun Spinner() {
    CircularProgressIndicator(Modifier.size(18.dp), color = LocalPalette.current.muted, strokeWidth = 2.dp)
}

/**
 * A full-width status strip: its text, a spinner while [busy], and an action at the end.
 * [tone] fills the strip; without one it uses the soft color.
 */
@Composable
fun Strip(
    text: String,
    action: String? = null,
    tone: Color? = null,
    tag: String? = null,
    busy: Boolean = false,
    onAction: (() -> Unit)? = null,
) {
    val p = LocalPalette.current
    val fg = if (tone != null) Color.White else p.fg
    Row(
        Modifier.fillMaxWidth().background(tone ?: p.soft).padding(horizontal = 16.dp, vertical = 10.dp).tagged(tag),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        if (busy) Spinner()
        P(text, Modifier.weight(1f), size = 14.sp, color = fg)
        if (action != null && onAction != null) {
            P(action, Modifier.clickable(onClick = onAction).padding(4.dp), size = 14.sp, weight = FontWeight.SemiBold, color = fg)
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun Chips(content: @Composable () -> Unit) {
    FlowRow(
        Modifier.padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) { content() }
}

@Composable
fun Chip(label: String, selected: Boolean = false, testTag: String? = null, onClick: () -> Unit) {
    val p = LocalPalette.current
    Text(
        label, color = if (selected) p.accentFg else p.fg, fontSize = 14.sp,
        modifier = Modifier.clip(RoundedCornerShape(16.dp))
            .background(if (selected) p.accent else p.soft)
            .selectable(selected, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 7.dp).tagged(testTag),
    )
}

/** Segmented control over (key, label) pairs; each segment is tagged "[testTag]-key". */
@Composable
fun Seg(options: List<Pair<String, String>>, selected: String, testTag: String, onSelect: (String) -> Unit) {
    val p = LocalPalette.current
    Row(
        Modifier.fillMaxWidth().padding(vertical = 8.dp).clip(RoundedCornerShape(10.dp)).background(p.soft).padding(3.dp)
            .testTag(testTag),
    ) {
        options.forEach { (key, label) ->
            val on = key == selected
            Box(
                Modifier.weight(1f).clip(RoundedCornerShape(8.dp)).background(if (on) p.bg else Color.Transparent)
                    .selectable(on) { onSelect(key) }.padding(vertical = 7.dp).testTag("$testTag-$key"),
                contentAlignment = Alignment.Center,
            ) { P(label, size = 14.sp, weight = if (on) FontWeight.SemiBold else null, maxLines = 1) }
        }
    }
}
