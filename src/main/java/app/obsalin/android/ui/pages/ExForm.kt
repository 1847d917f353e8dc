/*
 * Holds a form's values as read-only fields; every text field starts empty and mode starts as
 * WeightReps.
 */
package app.obsalin.android.ui.pages

import app.obsalin.core.RecordMode

internal data class ExForm(
    val zh: String = "", val en: String = "", val aliases: String = "",
    val part: String = "", val equip: String = "", val target: String = "",
    val mode: RecordMode = RecordMode.WeightReps, val steps: String = "",
)
