/*
 * Draws Compose bar and line charts on a Canvas laid out against a 320-unit design width, so every
 * inset, radius, stroke and dash length is multiplied by the scale s. BarChart scales integer bars
 * against one shared maximum and can add a dashed target line. LineChart maps nullable values from
 * several series into one padded range, then draws paths and dots. Both charts place text through
 * label, which measures each string at 10sp.
 */
package app.obsalin.android.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Draws text so that its bottom edge sits at y, optionally centred horizontally on x.
private fun DrawScope.label(measurer: TextMeasurer, text: String, x: Float, y: Float, color: Color, center: Boolean = false) {
    val r = measurer.measure(text, TextStyle(fontSize = 10.sp, color = color))
    val left = if (center) x - r.size.width / 2f else x
    drawText(r, topLeft = Offset(left, y - r.size.height))
}

/** Bar chart with an optional dashed target line. */
@Composable
fun BarChart(values: List<Int>, labels: List<String>, target: Int?, tag: String = "bar-chart") {
    val palette = LocalPalette.current
    val measurer = rememberTextMeasurer()
    Canvas(modifier = Modifier.fillMaxWidth().aspectRatio(320f / 140f).padding(top = 8.dp).testTag(tag)) {
        // Converts design units to pixels; for example, a 640px-wide canvas gives s = 2, so the
        // left inset pl becomes 44px.
        val s = size.width / 320f
        val pl = 22f * s; val pb = 18f * s; val pt = 8f * s
        // Adding target and 1 keeps max at 2 or more even for empty or all-zero data, so the
        // division below is safe. For example, values [3, 5] with target 8 give max 9.
        val max = (values + listOf(target ?: 0, 1)).max() + 1
        // Each bar gets an equal slot; coerceAtLeast prevents division by zero when values is
        // empty.
        val bw = (size.width - pl) / values.size.coerceAtLeast(1)
        values.forEachIndexed { i, v ->
            val x = pl + i * bw + bw * 0.2f
            val h = (v.toFloat() / max) * (size.height - pb - pt)
            drawRoundRect(palette.ok, Offset(x, size.height - pb - h), Size(bw * 0.6f, h), CornerRadius(3f * s))
            // With more than 12 bars, only every k-th label is drawn, where k = ceil(size / 10);
            // for example, 30 bars give k = 3.
            if (values.size <= 12 || i % ((values.size + 9) / 10) == 0)
                label(measurer, labels.getOrElse(i) { "" }, x + bw * 0.3f, size.height, palette.muted, center = true)
        }
        // A target of zero or less draws no line.
        if (target != null && target > 0) {
            fun y(v: Int) = size.height - pb - (v.toFloat() / max) * (size.height - pb - pt)
            val ty = y(target)
            drawLine(palette.muted, Offset(pl, ty), Offset(size.width, ty), strokeWidth = s * 1.0f,
                pathEffect = androidx.compose.ui.graphics.PathEffect.dashPathEffect(floatArrayOf(s * 4f, 4f * s)))
            label(measurer, target.toString(), 0f, ty + 6f * s, palette.muted)
        }
    }
}

/** Multi-series line chart. */
@Composable
fun LineChart(series: List<Series>, labels: List<String>, tag: String = "line-chart") {
    val palette = LocalPalette.current
    val measurer = rememberTextMeasurer()
    // Null points are ignored, and with no values at all the composable emits nothing.
    val all = series.flatMap { it.values.filterNotNull() }
    if (all.isEmpty()) return
    var lo = all.min(); var hi = all.max()
    // Flat data is widened to one unit, then padded by 15%; for example, all 5.0 gives 4.5..5.5,
    // then 4.35..5.65.
    if (hi - lo < 1) { hi += 0.5; lo -= 0.5 }
    val pad = (hi - lo) * 0.15; lo -= pad; hi += pad
    Canvas(modifier = Modifier.fillMaxWidth().aspectRatio(320f / 150f).padding(top = 8.dp).testTag(tag)) {
        val s = size.width / 320f
        val pl = 36f * s; val pb = 18f * s; val pt = 10f * s
        val n = labels.size
        // A single label is centred; otherwise points spread across the width, leaving an 8s right
        // margin.
        fun x(i: Int) = pl + (if (n == 1) (size.width - pl) / 2f else i * (size.width - pl - 8f * s) / (n - 1))
        // Screen y grows downward, so hi maps to the top inset pt.
        fun y(v: Double) = (pt + (hi - v) / (hi - lo) * (size.height - pt - pb)).toFloat()
        label(measurer, num(round1(hi)), 0f, pt + 10f * s, palette.muted)
        label(measurer, num(round1(lo)), 0f, size.height - pb, palette.muted)
        series.forEach { sr ->
            if (sr.line) {
                val path = Path(); var on = false
                // The path starts at the first non-null value; later nulls are skipped, so the
                // line joins across them.
                sr.values.forEachIndexed { i, v -> if (v != null) { if (on) path.lineTo(x(i), y(v)) else path.moveTo(x(i), y(v)); on = true } }
                drawPath(path, sr.color, style = Stroke(width = s * 2f, pathEffect = if (sr.dashed)
                    androidx.compose.ui.graphics.PathEffect.dashPathEffect(floatArrayOf(4f * s, 3f * s)) else null))
            }
            if (sr.dots) sr.values.forEachIndexed { i, v -> if (v != null) drawCircle(sr.color, 3f * s, Offset(x(i), y(v))) }
        }
        labels.forEachIndexed { i, l -> if (l.isNotEmpty()) label(measurer, l, x(i), size.height, palette.muted, center = true) }
    }
}
