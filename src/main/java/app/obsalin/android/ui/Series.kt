package app.obsalin.android.ui

import androidx.compose.ui.graphics.Color

/** A series of values to draw in a chart, with its color and drawing style. */
class Series(
    val values: List<Double>, val color: Color, val dots: Boolean = false,
    val line: Boolean = true, val dashed: Boolean = false,
)
