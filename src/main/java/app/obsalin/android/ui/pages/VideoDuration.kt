/*
 * Reads the first picked video's duration through MediaPrep.durationMs, and an empty list throws.
 */
package app.obsalin.android.ui.pages

import android.content.Context
import android.net.Uri

import app.obsalin.android.platform.MediaPrep

internal fun videoDuration(context: Context, videos: List<Uri>) =
    MediaPrep.durationMs(context, videos[0])
