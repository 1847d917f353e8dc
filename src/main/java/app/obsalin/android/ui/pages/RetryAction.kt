/*
 * Wraps chatPageRetry for the given id in a callback that retries each time it runs.
 */
package app.obsalin.android.ui.pages

import app.obsalin.android.ui.AppCtx
import app.obsalin.android.ui.Strings

internal fun retryAction(
    id: String,
    app: AppCtx,
    t: Strings,
): () -> Unit = { chatPageRetry(id, app, t, null) }
