package app.obsalin.android.ui.pages

import app.obsalin.android.ui.Strings
import app.obsalin.android.ui.Units
import app.obsalin.android.ui.parseNum

/**
 * Localize a card summary for display only. The summary is translated here
 * and the row content itself is never rewritten.
 */
fun cardSummary(table: String, summary: String, t: Strings, u: Units): String = when (table) {
    "weight_record" -> parseNum(summary.removeSuffix("kg"))?.let { u.w(it) } ?: summary
    "setting" -> reminderText(summary, t)          // reminder rows
    "training" -> setText(summary, t, u)           // set rows: "name #n <verdict>"
    "profile" -> summary.split(',').map { it.trim() }.filter { it.isNotEmpty() }
        .joinToString(t("list.sep")) { field ->
            val key = "card.field.$field"
            // Unknown profile fields fall back to the raw field name, so a missing translation
            // still shows something.
            if (t.has(key)) t(key) else field
        }
    else -> summary
}

// reminder summary is comma-separated weekday numbers, a space and the rest, or "off"
private fun reminderText(summary: String, t: Strings): String {
    if (summary == "off") return t("common.off")
    val days = summary.substringBefore(' ').split(',')
        .mapNotNull { it.trim().toIntOrNull() }
        .map { t("wd.$it") }
        .joinToString(t("list.sep"))
    return "$days ${summary.substringAfter(' ')}"
}

// set summary is canonical "<exercise> #<n> <verdict>"; translate the verdict
// ("skipped", weights, seconds) into the active language and make the
// ordinal explicit.
private fun setText(summary: String, t: Strings, u: Units): String {
    // Summaries that don't match the set pattern are shown unchanged.
    val m = SET_CARD.matchEntire(summary) ?: return summary
    val (name, n, detail) = m.destructured
    val body = if (detail == "skipped") t("set.skipped")
    else detail.split(' ').joinToString(" ") { tok ->
        when {
            // A weight token such as "60kg" goes through u.w; an unparsable number keeps the
            // original token.
            tok.endsWith("kg") ->
                parseNum(tok.removeSuffix("kg"))?.let { u.w(it) } ?: tok
            // Only digits followed by "s" (e.g. "30s") count as seconds; ordinary words ending in
            // "s" pass through.
            tok.endsWith("s") && tok.dropLast(1).toIntOrNull() != null ->
                t("set.seconds", "n" to tok.dropLast(1))
            else -> tok
        }
    }
    return "$name · ${t("card.setN", "n" to n)} · $body"
}

/**
 * The greedy first group splits at the last " #<digits> ", so exercise names containing "#" still
 * parse.
 */
private val SET_CARD = Regex("^(.*) #(\\d+) (.*)$")
