package app.obsalin.android.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.obsalin.android.Hub
import app.obsalin.core.FitnessCore
import app.obsalin.core.Home
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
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
