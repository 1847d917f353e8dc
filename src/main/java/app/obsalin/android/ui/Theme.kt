/*
 * Chooses the light or dark palette from the system dark-mode setting and maps its accent,
 * background and foreground colors into a Material 3 color scheme. It also provides the whole
 * palette through LocalPalette, so composables can read colors the scheme lacks.
 */
package app.obsalin.android.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

// Light and dark palettes
val Light = Palette(
    Color(0xFFFFFFFF), Color(0xFF0D0D0D), Color(0xFF6E6E80),
    Color(0xFFE8E8E8), Color(0xFFF4F4F4), Color(0xFFE6E6E6), Color(0xFF0D0D0D), Color(0xFFFFFFFF),
    Color(0xFF10A37F), Color(0xFFB25E00), Color(0xFFD93025), Color(0xFF2563EB),
)
val Dark = Palette(
    Color(0xFF212121), Color(0xFFECECEC), Color(0xFFA3A3AD),
    Color(0xFF363636), Color(0xFF2F2F2F), Color(0xFF3D3D3D), Color(0xFFECECEC), Color(0xFF0D0D0D),
    Color(0xFF19C37D), Color(0xFFF0A33C), Color(0xFFFF6B5E), Color(0xFF7AA7FF),
)
/**
 * Falls back to Light when read outside FitnessTheme.
 */
val LocalPalette = staticCompositionLocalOf { Light }

@Composable
fun FitnessTheme(content: @Composable () -> Unit) {
    val dark = isSystemInDarkTheme()
    val p = if (dark) Dark else Light
    // Surface reuses bg, so Material surfaces match the background, and unset roles keep Material
    // defaults.
    val cs = if (dark)
        darkColorScheme(primary = p.accent, onPrimary = p.accentFg, background = p.bg, onBackground = p.fg, surface = p.bg, onSurface = p.fg)
    else
        lightColorScheme(primary = p.accent, onPrimary = p.accentFg, background = p.bg, onBackground = p.fg, surface = p.bg, onSurface = p.fg)
    // Providing the same p to both keeps Material components and LocalPalette readers consistent.
    MaterialTheme(colorScheme = cs) { CompositionLocalProvider(LocalPalette provides p, content = content) }
}
