/*
 * Holds the in-progress streamed message for one conversation in a Compose state, fed by core
 * events. Stream events for that conversation store the message id and its parts. A messages
 * change clears the state once the hub reports that streaming has stopped.
 */
package app.obsalin.android.ui.pages

import androidx.compose.runtime.MutableState

import app.obsalin.android.ui.AppCtx
import app.obsalin.core.CoreEvent
import app.obsalin.core.Part

import kotlinx.coroutines.flow.FlowCollector

internal class LiveEventCollector(
    private val id: String?,
    private val app: AppCtx,
    private val live: MutableState<Pair<String, List<Part>>?>,
) : FlowCollector<CoreEvent> {
    override suspend fun emit(value: CoreEvent) {
        if (value is CoreEvent.Stream && value.conversationId == id)
            live.value = value.messageId to value.parts
        // Drop the live message once the conversation is no longer streaming.
        if (value is CoreEvent.Changed && "messages" in value.topics && id != null) {
            // The hub call suspends emit, so later events wait until this check returns.
            if (!app.hub.call { isStreamingFor(id) }) live.value = null
        }
    }
}
