package app.obsalin.android.ui.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.obsalin.android.ui.Ic
import app.obsalin.android.ui.Icon
import app.obsalin.android.ui.Muted
import app.obsalin.android.ui.P
import app.obsalin.android.ui.localApp
import app.obsalin.android.ui.localPalette
import app.obsalin.core.Part
import app.obsalin.core.UndoState

@Composable
private fun RecordCardView(card: Part.RecordCard, state: UndoState?) {
    val app = localApp.current
    val palette = localPalette.current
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
        // Memory cards stop here so they never get the bordered tile below; the one-line row is
        // their whole rendering.
        return
    }
    // Any table not listed falls back to the user icon.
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
            // The label key comes from the table name, e.g. "training" gives
            // "card.table.training".
            P(app.t("card.table.${card.table}"), size = 15.sp, weight = androidx.compose.ui.text.font.FontWeight.SemiBold)
            Muted(cardSummary(card.table, card.summary, app.t, app.units), size = 14.sp)
            // Here undo sits under the summary, inside the text column.
            UndoControl(card, state)
        }
    }
}
