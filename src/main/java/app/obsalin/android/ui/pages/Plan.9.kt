package app.obsalin.android.ui.pages

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import app.obsalin.android.ui.NumBox
import app.obsalin.android.ui.num
import app.obsalin.android.ui.parseNum
import app.obsalin.android.ui.round1

@Composable
private fun NumField(
    value: Double?,
    unit: String,
    label: String,
    tag: String? = null,
    onChange: (Double?) -> Unit
) {
    // The text is remembered only once, so later changes to value reach it through the effect
    // below.
    var text by remember { mutableStateOf(value?.let(::num) ?: "") }
    // Overwrite the typed text only when it no longer matches the outside value.
    LaunchedEffect(value) {
        // Rounding both sides to one decimal keeps the user's own formatting whenever it parses to
        // the same value the caller holds.
        val parsed = parseNum(text)?.round1()
        val real = value?.round1()
        if (parsed != real) text = value?.let(::num) ?: ""
    }
    NumBox(text, {
        text = it
        // The box keeps the raw text even when parseNum gives null.
        onChange(parseNum(it))
    }, unit, label, tag, 56.dp)
}
