package app.obsalin.android.ui.pages

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.obsalin.android.ui.AppCtx
import app.obsalin.android.ui.LocalApp
import app.obsalin.android.ui.LocalPalette
import app.obsalin.android.ui.Muted
import app.obsalin.android.ui.Strings
import app.obsalin.android.ui.TextButton
import app.obsalin.core.AttachmentInput
import app.obsalin.core.AttachmentKind
import app.obsalin.core.Part
import app.obsalin.core.PresetPrompt
import app.obsalin.core.UndoState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

fun openChatWith(app: AppCtx, text: String) { ChatPrefill.text = text; app.go("chat/new") }

/**
 * Custom text wins. Empty text falls back to the localized "preset.<key>" string, and to "" when
 * there is no built-in key.
 */
fun presetText(p: PresetPrompt, t: Strings): String =
    p.text.ifEmpty { p.builtinKey?.let { t("preset.$it") } ?: "" }

/** Attachment thumbnail: the decoded image, or an empty tile while it is missing. */
@Composable
fun MediaThumb(path: String, size: Dp = 84.dp) {
    val app = LocalApp.current
    // Keyed on path, so a new path restarts decoding. It starts at null, so the empty tile shows
    // until decoding ends.
    val bmp by produceState<ImageBitmap?>(null, path) {
        // Decode the local image off the main thread (null if it can't be read).
        value = withContext(Dispatchers.IO) {
            val u = app.mediaUri(path) ?: return@withContext null
            try {
                // An unreadable stream or undecodable data also yields null.
                val b = app.appContext.contentResolver.openInputStream(u)?.use { BitmapFactory.decodeStream(it) }
                b?.asImageBitmap()
            } catch (_: Exception) { null }
        }
    }
    val p = LocalPalette.current
    // The tile is 1.4 times wider than tall: the default 84.dp gives 117.6 × 84.
    Box(
        Modifier.size(size * 1.4f, size).clip(RoundedCornerShape(14.dp))
            .background(p.soft2), contentAlignment = Alignment.TopStart,
    ) {
        bmp?.let { Image(it, null, Modifier.matchParentSize(), contentScale = ContentScale.Crop) }
    }
}

/**
 * Videos preview their first extracted frame, and fall back to the video path itself when there
 * are no frames.
 */
private fun previewPath(a: AttachmentInput): String =
    if (a.kind == AttachmentKind.Video) a.frames.firstOrNull()?.filePath ?: a.path else a.path

@Composable
private fun UndoControl(card: Part.RecordCard, state: UndoState?) {
    val app = LocalApp.current; val t = app.t
    // A null state shows nothing.
    when (state) {
        UndoState.Available -> TextButton(t("card.undo"), icon = "undo") { app.run { undoCard(card) } }
        UndoState.Undone -> Muted(t("card.undone"))
        UndoState.InUse -> Muted(t("card.inUse"))
        UndoState.Modified -> Muted(t("card.modified"))
        else -> {}
    }
}
