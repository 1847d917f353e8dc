package app.obsalin.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import app.obsalin.core.CoreEvent
import app.obsalin.core.FitnessCore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.onSubscription

val LocalApp = staticCompositionLocalOf<AppCtx> { error("no app") }

/**
 * 画面がデータを読むときの入口。
 *
 * [keys] が変わると読み直し、core の変更通知のうち [topics] のいずれかを含むものを
 * 受け取ると再読み込みする。失敗は toast に出し、直前の値はそのまま残る。
 */
@Composable
fun <T> load(
    vararg keys: Any?,
    topics: Set<String>,
    loader: suspend FitnessCore.() -> T,
): State<Loaded<T>?> {
    val app = LocalApp.current
    // New keys give fresh state, null until the first load succeeds.
    val state = remember(*keys) { mutableStateOf<Loaded<T>?>(null) }
    // Changing keys cancels this effect, stopping the old collector, and restarts it with a fresh
    // first load. That load runs once subscribed, so a change made while it runs still reloads.
    LaunchedEffect(*keys) {
        app.hub.events.onSubscription { reload(state, app, loader) }.collect { ev ->
            if (ev is CoreEvent.Changed && ev.topics.any { it in topics }) reload(state, app, loader)
        }
    }
    return state
}

private suspend fun <T> reload(
    state: MutableState<Loaded<T>?>,
    app: AppCtx,
    loader: suspend FitnessCore.() -> T,
) {
    try {
        state.value = Loaded(app.hub.call(loader))
    } catch (c: CancellationException) {
        throw c
    } catch (e: Exception) {
        // state is left untouched here, so the last value stays on screen.
        app.toast(app.t.error(e))
    }
}
