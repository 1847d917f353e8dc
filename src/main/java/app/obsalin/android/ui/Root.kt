/*
 * Builds the app's top-level Compose screen: Root shows a failure message, a boot spinner or the
 * booted UI, depending on the hub's failure and ready flows. Booted loads a Home snapshot through
 * the hub and reloads it whenever the events collector asks. From that snapshot it derives the
 * strings, the units and an AppCtx, which pages read through LocalApp. The Nav route picks the
 * page and decides whether the tab bar and the in-progress bar appear, and the setupDone flag
 * redirects the route into or out of setup. Toasts, bottom sheets, dialogs and the picker are
 * single state slots that AppCtx callbacks fill and that the overlays clear on dismissal.
 */
package app.obsalin.android.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import app.obsalin.android.Hub
import app.obsalin.android.ui.pages.PickPage
import app.obsalin.core.Home
import kotlinx.coroutines.delay

/**
 * Each entry holds a route key, an icon and the string key for the label. List order is the
 * left-to-right order of the tab bar, and a key must match what tabOf returns for that tab to show
 * as selected.
 */
private val TABS: List<Triple<String, Ic, String>> = listOf(
    Triple("chat", Ic.Chat, "tab.chat"),
    Triple("train", Ic.Dumbbell, "tab.train"),
    Triple("plan", Ic.Clip, "tab.plan"),
    Triple("stats", Ic.Bars, "tab.stats"),
    Triple("me", Ic.User, "tab.me"),
)

internal val HOME_TOPICS = setOf("settings", "profile", "job", "trainings", "providers")

/**
 * Maps a route to the tab it highlights, or to null to hide the tab bar. For example, "chat/new#0"
 * gives "chat" and "plan/draft" gives "plan", while "train/active" and "setup/welcome" give null.
 * A bare "chat" route also gives null, because only routes with the "chat/" prefix count.
 */
private fun tabOf(route: String): String? = when {
    route.startsWith("chat/") -> "chat"
    route in setOf("train", "plan", "stats", "me") -> route
    route == "plan/draft" || route == "plan/ended" -> "plan"
    else -> null
}

@Composable
fun Root(hub: Hub, platform: PlatformActions, onLanguage: (String) -> Unit) {
    val ready by hub.ready.collectAsState()
    val failure by hub.failure.collectAsState()
    FitnessTheme {
        val p = LocalPalette.current
        Box(
            Modifier.fillMaxSize().background(p.bg),
            contentAlignment = Alignment.TopStart,
        ) {
            // Failure is checked before ready, so a failure shows even after the hub reports
            // ready.
            when {
                // The elvis is needed because a delegated property can't be smart-cast; this
                // branch is entered only when failure is non-null.
                failure != null -> Empty(failure ?: "")
                !ready -> Box(
                    Modifier.fillMaxSize().testTag("booting"),
                    contentAlignment = Alignment.Center,
                ) { Spinner() }
                else -> Booted(hub, platform, onLanguage)
            }
        }
    }
}

@OptIn(ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class)
@Composable
private fun Booted(hub: Hub, platform: PlatformActions, onLanguage: (String) -> Unit) {
    // homeState and toastState are kept as State objects as well as delegated vars, so the events
    // collector can write to them outside composition.
    val homeState = remember { mutableStateOf<Home?>(null) }
    var home by homeState
    val toastState = remember { mutableStateOf<String?>(null) }
    var toast by toastState
    var sheet by remember { mutableStateOf<(@Composable () -> Unit)?>(null) }
    var dialog by remember { mutableStateOf<DialogSpec?>(null) }

    // Runs once for this composition. It loads the first Home, then collects hub events for as
    // long as Booted stays composed, and hands the collector a reload lambda that replaces
    // homeState with a fresh loadHome result.
    LaunchedEffect(Unit) {
        home = loadHome(hub)
        hub.events.collect(BootedEventCollector(hub, toastState, homeState) { h, state -> state.value = loadHome(h) })
    }
    // Keyed on the toast text, so a new message restarts the 2400 ms countdown. Setting the same
    // string again doesn't restart it, because the key is unchanged.
    LaunchedEffect(toast) {
        if (toast != null) { delay(2400); toast = null }
    }

    // Until the first Home arrives, Booted shows a spinner and returns early, so nothing below
    // runs without a loaded Home.
    val h = home ?: return Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Spinner() }
    val context = LocalContext.current
    val lang = Strings.pick(h.settings.language)
    // Strings is rebuilt only when the picked language changes, and onLanguage is told each time
    // that happens.
    val t = remember(lang) { Strings(context, lang) }
    LaunchedEffect(lang) { onLanguage(lang) }

    // The start route is taken from the first Home only. Later changes to setupDone are handled by
    // the effect below, which replaces the route instead of pushing a new one.
    val nav = remember { Nav(if (h.settings.setupDone) "chat/new#0" else "setup/welcome") }
    val route = nav.route
    val setupDone = h.settings.setupDone
    LaunchedEffect(setupDone, route) {
        // While setup isn't done, every route outside setup except "feedback" is replaced with
        // "setup/welcome". Once setup is done, any setup route is replaced with "chat/new#0".
        if (!h.settings.setupDone && !route.startsWith("setup/") && route != "feedback") nav.replace("setup/welcome")
        if (h.settings.setupDone && route.startsWith("setup/")) nav.replace("chat/new#0")
    }

    val scope = rememberCoroutineScope()
    val picking = remember { mutableStateOf<((String) -> Unit)?>(null) }
    // AppCtx is rebuilt whenever Home or Strings change, so pages see the current settings and
    // units. Its toast, sheet and dialog callbacks write to the slots declared above.
    val app = remember(h, t) {
        AppCtx(
            hub = hub,
            nav = nav,
            t = t,
            units = Units(h.settings.weightUnit, h.settings.heightUnit),
            home = h,
            scope = scope,
            toast = { toast = it },
            sheet = { sheet = it },
            dialog = { dialog = it },
            platform = platform,
            picking = picking,
            appContext = context.applicationContext,
        )
    }
    fun nothingOpen() = sheet == null && dialog == null && picking.value == null

    // Back pops pushed pages while nothing is open over them, and closes the picker.
    BackHandler(enabled = nothingOpen() && nav.stack.size > 1) { nav.back("chat/new") }
    // The two handlers' conditions exclude each other on picking.value, so Back either closes the
    // picker or pops the stack, never both. While a sheet or dialog is open, neither handler is
    // enabled.
    BackHandler(enabled = sheet == null && dialog == null && picking.value != null) { picking.value = null }

    CompositionLocalProvider(LocalApp provides app) {
        val p = LocalPalette.current
        Column(
            Modifier.fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .imePadding(),
        ) {
            // The page column is capped at 720 dp; below the cap it is as wide as the screen.
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
                Box(Modifier.widthIn(max = 720.dp).fillMaxSize()) { RouteView(route) }
            }

            // Shown everywhere except on the active training page and during setup.
            h.inProgress?.takeIf {
                // The bar appears only while h.inProgress is non-null; tapping it goes to
                // "train/active".
                !route.startsWith("train/active") && !route.startsWith("setup")
            }?.let { activeSession ->
                MiniBar(activeSession.startedAt) { nav.go("train/active") }
            }

            val tab = tabOf(route)
            // The tab bar is hidden while the keyboard is up and on any route that tabOf maps to
            // null.
            if (tab != null && !WindowInsets.isImeVisible) {
                HorizontalDivider(color = p.line)
                Row(Modifier.fillMaxWidth().background(p.bg)) {
                    TABS.forEach { (key, ic, label) ->
                        val selected = key == tab
                        // Tapping chat goes to "chat/new" rather than "chat", because tabOf would
                        // not map a bare "chat" route to a tab.
                        Column(
                            Modifier.weight(1f)
                                .clickable { nav.go(if (key == "chat") "chat/new" else key) }
                                .padding(top = 7.dp, bottom = 6.dp)
                                .testTag("tab-$key"),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Icon(ic, 22.dp, if (selected) p.fg else p.muted)
                            Text(
                                t(label),
                                color = if (selected) p.fg else p.muted,
                                fontSize = 11.sp,
                                fontWeight = if (selected) FontWeight.SemiBold else null,
                            )
                        }
                    }
                }
            }
        }

        // The picker covers the whole screen above the pages.
        picking.value?.let { onPick ->
            Box(
                Modifier.fillMaxSize().background(p.bg)
                    .statusBarsPadding().navigationBarsPadding().imePadding(),
                contentAlignment = Alignment.TopCenter,
            ) {
                Box(Modifier.widthIn(max = 720.dp).fillMaxSize()) {
                    // The picker slot is cleared before onPick runs, so a callback that opens
                    // another picker isn't undone.
                    PickPage(onClose = { picking.value = null }, onPick = { id ->
                        picking.value = null
                        onPick(id)
                    })
                }
            }
        }

        // Read once, so the visibility check and the text use the same value. During the fade-out
        // it is already null and the text falls back to "".
        val toastText = toast
        AnimatedVisibility(
            visible = toastText != null,
            enter = fadeIn(),
            exit = fadeOut(),
            modifier = Modifier.fillMaxWidth().safeDrawingPadding().padding(top = 60.dp),
        ) {
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
                Text(
                    toastText ?: "",
                    color = p.accentFg,
                    fontSize = 14.sp,
                    modifier = Modifier
                        .padding(horizontal = 24.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(p.accent)
                        .padding(horizontal = 16.dp, vertical = 10.dp)
                        .testTag("toast"),
                )
            }
        }

        sheet?.let { content ->
            ModalBottomSheet(
                onDismissRequest = { sheet = null },
                sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
                containerColor = p.bg,
            ) {
                Column(
                    Modifier.padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 22.dp),
                ) { content() }
            }
        }

        // Closing clears the dialog slot, which removes the dialog.
        dialog?.let { spec -> DialogView(spec) { dialog = null } }
    }
}

/**
 * Reads the settings, profile, current setup, in-progress training and usable models inside one
 * hub.call and assembles them into a Home.
 */
private suspend fun loadHome(hub: Hub): Home = hub.call {
    Home(settings(), profile(), setup.current(), trainings.inProgress(), models.usable())
}

@Composable
private fun MiniBar(startedAt: Long, onClick: () -> Unit) {
    val app = LocalApp.current
    val p = LocalPalette.current
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Updates now once per second while the bar is shown; the loop ends when MiniBar leaves
    // composition.
    LaunchedEffect(Unit) { while (true) { delay(1000); now = System.currentTimeMillis() } }
    Row(
        Modifier.fillMaxWidth().background(p.ok).clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp)
            .testTag("minibar"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Icon(Ic.Dumbbell, 18.dp, Color.White)
        Text(
            app.t("nav.inProgress"),
            color = Color.White,
            fontSize = 14.sp,
            modifier = Modifier.weight(1f),
        )
        Text(
            mmss(((now - startedAt) / 1000).coerceAtLeast(0)),
            color = Color.White,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

@Composable
private fun DialogView(spec: DialogSpec, close: () -> Unit) {
    val p = LocalPalette.current
    // Starts from the spec's input, or empty when it has none, and again for each new spec. Buttons
    // always receive this value, which is "" when no field is shown.
    var input by remember(spec) { mutableStateOf(spec.input ?: "") }
    Dialog(onDismissRequest = close) {
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(p.bg)
                .padding(20.dp)
                .testTag("dialog"),
        ) {
            P(spec.title, size = 17.sp, weight = FontWeight.SemiBold)
            spec.body?.let { Muted(it, modifier = Modifier.padding(top = 8.dp), size = 15.sp) }
            if (spec.input != null) {
                Spacer(Modifier.padding(4.dp))
                Input(input, { input = it }, tag = "dialog-input")
            }
            Spacer(Modifier.padding(6.dp))
            spec.buttons.forEach { btn ->
                val kind = when {
                    btn.danger -> BtnKind.Danger
                    btn.ghost -> BtnKind.Ghost
                    else -> BtnKind.Primary
                }
                Btn(btn.label, kind = kind, modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) {
                    // The dialog is closed before onClick runs, so an onClick that opens a new
                    // dialog keeps that new dialog open.
                    close()
                    btn.onClick(input)
                }
            }
        }
    }
}
