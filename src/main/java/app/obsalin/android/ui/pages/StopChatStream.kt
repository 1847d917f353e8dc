/*
 * Tells the core chat module to stop the stream identified by cid.
 */
package app.obsalin.android.ui.pages

import app.obsalin.core.FitnessCore

internal suspend fun FitnessCore.stopChatStream(cid: String) = chat.stop(cid)
