package app.obsalin.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A filled button; [kind] picks its colors. */
@Composable
fun Btn(
    label: String,
    modifier: Modifier = Modifier,
    kind: BtnKind = BtnKind.Primary,
    enabled: Boolean = true,
    testTag: String? = null,
    icon: Ic? = null,
    onClick: () -> Unit,
) {
    val p = LocalPalette.current
    val (bg, fg) = when (kind) {
        BtnKind.Primary -> p.accent to p.accentFg
        BtnKind.Ghost -> p.soft to p.fg
        BtnKind.Danger -> p.danger to Color.White
    }
    Row(
        modifier.heightIn(min = 44.dp).clip(RoundedCornerShape(12.dp)).background(bg)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .alpha(if (enabled) 1f else 0.45f)
            .padding(horizontal = 16.dp, vertical = 10.dp).tagged(testTag),
        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) Icon(icon, 18.dp, fg)
        P(label, size = 15.sp, weight = FontWeight.SemiBold, color = fg, maxLines = 1)
    }
}

/** A row of buttons sharing the width. */
@Composable
fun Btns(content: @Composable RowScope.() -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), content = content)
}

/** A round icon button; [desc] is its accessible label. */
@Composable
fun IconButton(
    icon: Ic,
    desc: String,
    enabled: Boolean = true,
    size: Dp = 40.dp,
    testTag: String? = null,
    onClick: () -> Unit,
) {
    Box(
        Modifier.size(size).clip(CircleShape)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .alpha(if (enabled) 1f else 0.35f).tagged(testTag),
        contentAlignment = Alignment.Center,
    ) { Icon(icon, if (size < 40.dp) 18.dp else 22.dp, description = desc) }
}

/** A text-only button in the link color. */
@Composable
fun TextButton(text: String, enabled: Boolean = true, testTag: String? = null, onClick: () -> Unit) {
    val p = LocalPalette.current
    P(
        text,
        Modifier.clip(RoundedCornerShape(8.dp)).clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .alpha(if (enabled) 1f else 0.45f).padding(horizontal = 8.dp, vertical = 6.dp).tagged(testTag),
        size = 15.sp, weight = FontWeight.SemiBold, color = p.link,
    )
}

/** Opens the feedback page. */
@Composable
fun FeedbackButton() {
    val app = LocalApp.current
    IconButton(Ic.Bulb, app.t("feedback.title"), testTag = "feedback") { app.go("feedback") }
}

/** A checkbox row. */
@Composable
fun Check(checked: Boolean, label: String, onChange: (Boolean) -> Unit) {
    val p = LocalPalette.current
    Row(
        Modifier.fillMaxWidth().toggleable(checked, role = Role.Checkbox, onValueChange = onChange).padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Box(
            Modifier.size(20.dp).clip(RoundedCornerShape(5.dp)).background(if (checked) p.accent else p.bg)
                .border(1.5.dp, if (checked) p.accent else p.muted, RoundedCornerShape(5.dp)),
            contentAlignment = Alignment.Center,
        ) { if (checked) Icon(Ic.Check, 14.dp, p.accentFg) }
        P(label, size = 15.sp)
    }
}

/** A bordered text input; [ph] shows while it is empty. */
@Composable
fun Input(
    value: String,
    onChange: (String) -> Unit,
    ph: String = "",
    type: KeyboardType = KeyboardType.Text,
    password: Boolean = false,
    minLines: Int = 1,
    enabled: Boolean = true,
    tag: String? = null,
) {
    val p = LocalPalette.current
    BasicTextField(
        value, onChange,
        Modifier.fillMaxWidth().tagged(tag),
        enabled = enabled,
        textStyle = TextStyle(color = p.fg, fontSize = 16.sp),
        keyboardOptions = KeyboardOptions(keyboardType = if (password) KeyboardType.Password else type),
        singleLine = minLines == 1,
        minLines = minLines,
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        cursorBrush = SolidColor(p.fg),
        decorationBox = { inner ->
            Box(
                Modifier.clip(RoundedCornerShape(10.dp)).border(1.dp, p.line, RoundedCornerShape(10.dp))
                    .padding(horizontal = 12.dp, vertical = 11.dp),
            ) {
                if (value.isEmpty() && ph.isNotEmpty()) P(ph, size = 16.sp, color = p.muted)
                inner()
            }
        },
    )
}

/** A compact number box with its label above and unit beside it; the raw text goes to [onChange]. */
@Composable
fun NumBox(value: String, onChange: (String) -> Unit, unit: String, label: String, testTag: String, width: Dp = 72.dp) {
    val p = LocalPalette.current
    Column {
        Muted(label, size = 12.sp)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            BasicTextField(
                value, onChange,
                Modifier.width(width).clip(RoundedCornerShape(8.dp)).border(1.dp, p.line, RoundedCornerShape(8.dp))
                    .padding(horizontal = 8.dp, vertical = 8.dp).tagged(testTag),
                textStyle = TextStyle(color = p.fg, fontSize = 16.sp, textAlign = TextAlign.Center),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                singleLine = true,
                cursorBrush = SolidColor(p.fg),
            )
            Muted(unit, size = 13.sp)
        }
    }
}
