/*
 * Prepares a picked video for attaching at the given frame times through MediaPrep.video.
 */
package app.obsalin.android.ui.pages

import android.content.Context
import android.net.Uri

import app.obsalin.android.platform.MediaPrep
import app.obsalin.android.ui.AppCtx

/**
 * Only the first video is used, and an empty list throws IndexOutOfBoundsException.
 */
internal suspend fun attachVideo(
    context: Context,
    videos: List<Uri>,
    times: List<Long>,
    app: AppCtx,
) = MediaPrep.video(context, videos[0], times, app.hub.media)
