package app.obsalin.android.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import app.obsalin.android.Hub
import app.obsalin.core.CoreEvent
import app.obsalin.core.FitnessCore
import app.obsalin.core.Home
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.launch

/**
 * 画面共通コンテキスト。
 * core の呼び出しは [Hub] 経由、画面遷移は [Nav] が担う。
 */
class AppCtx(
    val hub: Hub,
    val nav: Nav,
    val t: Strings,
    val units: Units,
    val home: Home,
    val scope: CoroutineScope,
    val toast: (String) -> Unit,
    val sheet: ((@Composable () -> Unit)?) -> Unit,
    val dialog: (DialogSpec) -> Unit,
    val platform: PlatformActions,
    /** 選択結果を受け取るコールバック。 */
    val picking: MutableState<((String) -> Unit)?>,
    val appContext: Context,
) {
    val lang: String get() = t.lang

    /** block を scope 上で起動し、失敗は t.error() で訳して toast に出す。 */
    /** onError が true を返したときは toast を出さない（onError 内で独自に扱うとき）。 */
    fun run(onError: ((Throwable) -> Boolean)? = null, block: suspend FitnessCore.() -> Unit) {
        // Returns at once; callers never wait for block to finish.
        scope.launch {
            try {
                hub.call(block)
            } catch (c: CancellationException) {
                // Rethrown so cancelling scope ends the coroutine quietly instead of showing a
                // toast.
                throw c
            } catch (e: Exception) {
                // A missing onError, or one returning false, still falls through to the toast.
                if (onError?.invoke(e) != true) toast(t.error(e))
            }
        }
    }

    fun go(route: String) = nav.go(route)
    fun back(fallback: String) = nav.back(fallback)
}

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
