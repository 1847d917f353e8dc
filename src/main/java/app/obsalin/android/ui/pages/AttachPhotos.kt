/*
 * Turns picked photos into prepared attachments through MediaPrep.photo.
 */
package app.obsalin.android.ui.pages

import android.content.Context
import android.net.Uri

import app.obsalin.android.platform.MediaPrep
import app.obsalin.android.ui.AppCtx

/**
 * Photos are prepared one after another, in list order, and an empty list gives an empty result.
 */
internal suspend fun attachPhotos(
    photos: List<Uri>,
    context: Context,
    app: AppCtx,
) = photos.map { MediaPrep.photo(context, it, app.hub.media) }
