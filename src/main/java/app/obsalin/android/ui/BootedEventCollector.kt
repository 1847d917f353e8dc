package app.obsalin.android.ui

import androidx.compose.runtime.MutableState
import app.obsalin.android.Hub
import app.obsalin.core.CoreEvent
import app.obsalin.core.Home
import kotlinx.coroutines.flow.FlowCollector

/**
 * Core event collector used while booted.
 *
 * Rules:
 *  - Changed with a HOME_TOPIC        → reload()
 *  - Changed with other topics        → (ignored)
 *  - Notify                           → toast shows the event title
 */
internal class BootedEventCollector(
    private val hub: Hub,
    private val toastState: MutableState<String?>,
    private val homeState: MutableState<Home?>,
    private val reload: suspend (Hub, MutableState<Home?>) -> Unit,
) : FlowCollector<CoreEvent> {
    /**
     * Emit suspends until reload returns, so later events wait behind it.
     */
    override suspend fun emit(event: CoreEvent) {
        when (event) {
            is CoreEvent.Changed -> {
                // Reloads once, however many home topics one event carries; events with no home
                // topic are ignored.
                if (event.topics.any { it in HOME_TOPICS }) reload(hub, homeState)
            }
            is CoreEvent.Notify -> toastState.value = event.title
            else -> Unit
        }
    }
}
