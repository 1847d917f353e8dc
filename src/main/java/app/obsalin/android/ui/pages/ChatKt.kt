package app.obsalin.android.ui.pages

import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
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
import app.obsalin.android.ui.Strip
import app.obsalin.android.ui.TextButton
import app.obsalin.core.AttachmentInput
import app.obsalin.core.AttachmentKind
import app.obsalin.core.FitnessCore
import app.obsalin.core.JobStatus
import app.obsalin.core.Part
import app.obsalin.core.PresetPrompt
import app.obsalin.core.UndoState
import java.io.File
import java.util.Objects
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

fun openChatWith(app: AppCtx, text: String) { ChatPrefill.text = text; app.go("chat/new") }

/**
 * Custom text wins. Empty text falls back to the localized "preset.<key>" string, and to "" when
 * there is no built-in key.
 */
fun presetText(p: PresetPrompt, t: Strings): String =
    p.text.ifEmpty { p.builtinKey?.let { t("preset.$it") } ?: "" }

/** A file Uri for the stored media at [path] (FileMedia keeps it under filesDir/media), or null when it is missing. */
fun AppCtx.mediaUri(path: String): Uri? =
    File(File(appContext.filesDir, "media"), path.replace("/", "__")).takeIf { it.exists() }?.let { Uri.fromFile(it) }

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
fun previewPath(a: AttachmentInput): String =
    if (a.kind == AttachmentKind.Video) a.frames.firstOrNull()?.filePath ?: a.path else a.path

/** Undoes the record change behind [card]. */
private suspend fun FitnessCore.undoCard(card: Part.RecordCard) = changes.undo(card.changeId)

@Composable
fun UndoControl(card: Part.RecordCard, state: UndoState?) {
    val app = LocalApp.current; val t = app.t
    // A null state shows nothing.
    when (state) {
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
  // No job, or any status besides these three, renders no strip.
  val job = app.home.job ?: return
  when (job.status) {
    JobStatus.Running -> Strip(t("job.running"), tag = "job-strip", busy = true)
    // Actions are remembered per app, so recomposition keeps the same lambda.
    JobStatus.WaitingModel ->
      Strip(
        t("job.waiting"),
        t("job.configure"),
        palette.warn,
        "job-strip",
        onAction = remember(app) { { app.go("model-add") } },
      )
    // A null error still shows the failure message, with an empty error value.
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

/**
 * Declares no members, constructor parameters or state of its own.
 */
class ChatSyntheticBackport0

object ChatSyntheticTypeSwitch1 {
    // Index of the first part type matching at or after selector; -1 for null, -2 for no match.
    @JvmStatic
    fun switchDispatch(obj: Any?, selector: Int): Int {
        // Throws IndexOutOfBoundsException unless selector is 0 to 3; selector 3 can only yield -1
        // or -2.
        Objects.checkIndex(selector, 4)
        if (obj == null) {
            return -1
        }
        // A selector above a case index skips that case, e.g. selector 1 never matches RecordCard.
        if (selector <= 0 && obj is Part.RecordCard) {
            return 0
        }
        if (selector <= 1 && obj is Part.DraftCard) {
            return 1
        }
        if (selector <= 2 && obj is Part.Notice) {
            return 2
        }
        return -2
    }
}
