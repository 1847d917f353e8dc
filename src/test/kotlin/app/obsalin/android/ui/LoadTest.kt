/*
 * Checks that a load block which changes its own topic during its first run is run again. The test
 * replaces MainActivity's content with a bare composition. That composition provides an AppCtx
 * built from the booted app and a Home read through the core.
 */
package app.obsalin.android.ui

import androidx.activity.compose.setContent
import androidx.compose.material3.Text
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import app.obsalin.android.AppTest
import app.obsalin.core.Home
import org.junit.Test

class LoadTest : AppTest() {
    @Test
    fun aChangeMadeDuringTheFirstLoadReloads() {
        val scenario = boot()
        // Reading Home inside core waits until the hub is ready.
        val home = core { Home(settings(), profile(), setup.current(), trainings.inProgress(), models.usable()) }
        var runs = 0
        scenario.onActivity { activity ->
            activity.setContent {
                val ctx = AppCtx(app.hub, Nav("x"), t, Units("kg", "cm"), home, rememberCoroutineScope(), {}, {}, {}, activity, mutableStateOf(null), app)
                CompositionLocalProvider(LocalApp provides ctx) {
                    // runs counts how many times the block has executed, and the text shows the
                    // last value load published. Seeing "runs 2" therefore proves a second run
                    // happened.
                    val runsSeen = load(topics = setOf("messages")) {
                        // Only the first run changes a topic that this load listens to.
                        if (++runs == 1) changed("messages")
                        runs
                    }
                    Text("runs ${runsSeen.value?.value}")
                }
            }
        }
        ui.waitUntil(10_000) { ui.shows("runs 2") }
    }
}
