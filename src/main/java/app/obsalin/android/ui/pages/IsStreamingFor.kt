/*
 * Reports whether the core chat module is streaming the given conversation.
 */
package app.obsalin.android.ui.pages

import app.obsalin.core.FitnessCore

internal suspend fun FitnessCore.isStreamingFor(id: String) = chat.isStreaming(id)
