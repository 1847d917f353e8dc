/*
 * Turns Ic path strings into Compose vectors and draws them as Material icons. A file-level cache
 * holds one ImageVector per entry, built on first request by parsing the path into a 24x24
 * viewport with black, round-capped strokes. The public Icon composable fetches vectors from that
 * cache and passes the tint to Material, which paints over the black.
 */
package app.obsalin.android.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Keyed by entry, so it holds at most one vector per Ic.
 */
private val cache = LinkedHashMap<Ic, androidx.compose.ui.graphics.vector.ImageVector>()

/**
 * getOrPut builds the vector on the first call for an entry, and later calls reuse it.
 */
private fun vector(icon: Ic): androidx.compose.ui.graphics.vector.ImageVector =
    cache.getOrPut(icon) {
        // Only Stop is drawn filled; every icon is stroked.
        val solid = icon == Ic.Stop
        val nodes = PathParser().parsePathString(icon.path).toNodes()

        androidx.compose.ui.graphics.vector.ImageVector.Builder(
            name = icon.name,
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f,
        ).apply {
            // Stroke width 3 applies only to More, which enlarges its dots, and every other icon
            // uses 2.
            addPath(
                pathData = nodes,
                fill = if (solid) SolidColor(Color.Black) else null,
                stroke = SolidColor(Color.Black),
                strokeLineWidth = if (icon == Ic.More) 3f else 2f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
        }.build()
    }

/**
 * Draws [icon] at [size], tinted with [tint] (the palette's foreground color by default).
 */
@Composable
fun Icon(
    icon: Ic,
    size: Dp = 22.dp,
    tint: Color = LocalPalette.current.fg,
    description: String? = null,
) {
    Icon(
        imageVector = vector(icon),
        contentDescription = description,
        modifier = Modifier.size(size),
        tint = tint,
    )
}
