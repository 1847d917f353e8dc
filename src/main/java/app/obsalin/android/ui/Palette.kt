/*
 * Groups twelve Compose colors into one data class value that can be passed and compared whole.
 */
package app.obsalin.android.ui

import androidx.compose.ui.graphics.Color

data class Palette(
    val bg: Color,
    val fg: Color,
    val muted: Color,
    val line: Color,
    val soft: Color,
    val soft2: Color,
    val accent: Color,
    val accentFg: Color,
    val ok: Color,
    val warn: Color,
    val danger: Color,
    val link: Color,
)
