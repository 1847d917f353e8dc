/*
 * Turns a picked image or video into an attachment stored through MediaStore under a random media/
 * path. Photos are decoded with power-of-two subsampling, scaled so the longest edge is at most
 * 1024px and compressed to JPEG at quality 85. Videos get one such JPEG per requested timestamp,
 * plus a byte copy of the original file and its duration from metadata. The returned
 * AttachmentInput carries the kind, the MIME type and the stored paths.
 */
package app.obsalin.android.platform

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import app.obsalin.core.AttachmentInput
import app.obsalin.core.AttachmentKind
import app.obsalin.core.Frame
import app.obsalin.core.MediaStore
import java.io.ByteArrayOutputStream
import java.util.UUID
import kotlin.math.max
import kotlin.math.roundToInt

object MediaPrep {
    private const val QUALITY = 85 // JPEG quality

    /** Longest-edge cap at 1024px, aspect preserved; upscaling is a no-op. */
    fun scaledSize(width: Int, height: Int): Pair<Int, Int> {
        // Example: 4000x3000 gives scale 0.256 and so 1024x768, while 800x600 keeps scale 1.0.
        val scale = minOf(1.0, 1024.0 / maxOf(width, height))
        // max(1, …) keeps very thin images from rounding to zero, so 5000x2 becomes 1024x1.
        return max(1, (width * scale).roundToInt()) to max(1, (height * scale).roundToInt())
    }

    fun scale(bitmap: Bitmap): Bitmap {
        val (w, h) = scaledSize(bitmap.width, bitmap.height)
        // When no resize is needed, the same Bitmap instance is returned.
        return if (w == bitmap.width && h == bitmap.height) bitmap else Bitmap.createScaledBitmap(bitmap, w, h, true)
    }

    fun jpeg(bitmap: Bitmap): ByteArray =
        ByteArrayOutputStream().also { scale(bitmap).compress(Bitmap.CompressFormat.JPEG, QUALITY, it) }.toByteArray()

    private fun decode(ctx: Context, uri: Uri): Bitmap {
        // The first pass reads only the dimensions, so the full image is not yet decoded.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        // Sample doubles while the halved longest edge stays at least 1024. For 5000px: 2500 gives
        // 2, 1250 gives 4, and 625 stops, so the image decodes at 1250px and is then scaled to
        // 1024.
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= 1024) sample *= 2
        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        // The stream is reopened because the bounds pass consumed the first one. A missing stream
        // or a failed decode throws.
        return ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
            ?: error("image_unreadable")
    }

    suspend fun photo(ctx: Context, uri: Uri, media: MediaStore): AttachmentInput {
        val path = "media/${UUID.randomUUID()}.jpg"
        media.write(path, jpeg(decode(ctx, uri)))
        return AttachmentInput(AttachmentKind.Photo, "image/jpeg", path)
    }

    fun durationMs(ctx: Context, uri: Uri): Long = MediaMetadataRetriever().run {
        // A missing or non-numeric duration becomes 0. The retriever is released on every path.
        try { setDataSource(ctx, uri); extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L }
        finally { release() }
    }

    /** One stored JPEG per requested timestamp (ms), plus the original video. */
    suspend fun video(ctx: Context, uri: Uri, times: List<Long>, media: MediaStore): AttachmentInput {
        val retriever = MediaMetadataRetriever()
        val frames = mutableListOf<Frame>()
        val duration: Long
        try {
            retriever.setDataSource(ctx, uri)
            duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
            for (timeMs in times) {
                // Timestamps are in ms but getFrameAtTime takes microseconds. Missing frames are
                // skipped, so frames can be shorter than times.
                val frame = retriever.getFrameAtTime(timeMs * 1000, MediaMetadataRetriever.OPTION_CLOSEST) ?: continue
                val path = "media/${UUID.randomUUID()}.jpg"
                media.write(path, jpeg(frame))
                frames.add(Frame(timeMs, path))
            }
        } finally {
            retriever.release()
        }
        val mime = ctx.contentResolver.getType(uri) ?: "video/mp4"
        // The extension is chosen by substring of the MIME type, for example video/quicktime gives
        // mov.
        val ext = when {
            mime.contains("webm") -> "webm"
            mime.contains("quicktime") -> "mov"
            else -> "mp4"
        }
        val path = "media/${UUID.randomUUID()}.$ext"
        // An unreadable stream stores an empty file instead of failing.
        media.write(path, ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: ByteArray(0))
        return AttachmentInput(AttachmentKind.Video, mime, path, duration, frames)
    }
}
