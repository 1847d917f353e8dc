/*
 * Turns core statistics into charts. StatsPage keeps the selected range key, maps it through
 * RANGES to a StatRange and loads stats.compute for that range. StrengthCard and WeightCard take
 * the same range and run their own loads, so each card refreshes on its own topics. Dates arrive
 * as ISO strings and are labelled through short, while ends blanks every line chart label except
 * the first and last.
 */
package app.obsalin.android.ui.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.obsalin.android.ui.BarChart
import app.obsalin.android.ui.Card
import app.obsalin.android.ui.Chip
import app.obsalin.android.ui.Chips
import app.obsalin.android.ui.LineChart
import app.obsalin.android.ui.LocalApp
import app.obsalin.android.ui.LocalPalette
import app.obsalin.android.ui.Muted
import app.obsalin.android.ui.P
import app.obsalin.android.ui.Page
import app.obsalin.android.ui.Seg
import app.obsalin.android.ui.Series
import app.obsalin.android.ui.Strings
import app.obsalin.android.ui.TopBar
import app.obsalin.android.ui.load
import app.obsalin.android.ui.setState
import app.obsalin.android.ui.localDate
import app.obsalin.core.StatRange
import app.obsalin.core.StatsResult
import java.time.LocalDate
import kotlin.math.roundToInt

/**
 * Each key is both a Seg value and the suffix of a "stats.<key>" label. StatsPage looks ranges up
 * with first, which throws for a key that isn't listed here.
 */
private val RANGES = listOf("4w" to StatRange.Weeks4, "12w" to StatRange.Weeks12, "all" to StatRange.All)

/** "2024-05-06" -> the short localized "5/6". */
private fun short(date: String, t: Strings): String =
    LocalDate.parse(date).let { t("date.md", "y" to it.year, "m" to it.monthValue, "d" to it.dayOfMonth) }

/** Labels only the first and last of many points, so they don't overlap. */
private fun ends(dates: List<String>, t: Strings) =
    dates.mapIndexed { i, d -> if (i == 0 || i == dates.lastIndex) short(d, t) else "" }

/**
 * Each label is prefixed with a dot and drawn in its colour.
 */
@Composable
private fun Legend(vararg items: Pair<String, Color>) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        items.forEach { (label, c) -> P("● $label", size = 12.sp, color = c) }
    }
}

// Stats tab: weekly trainings against the target, set completion, sets per body part, strength per
// exercise and the weight trend, all over the chosen range.
@Composable
fun StatsPage() {
    val app = LocalApp.current
    val t = app.t
    // Starts on "4w".
    var range by remember { mutableStateOf("4w") }
    val r = RANGES.first { it.first == range }.second
    // The load is keyed on r, so changing the range reloads the stats as well as the topic
    // updates.
    val res by load(r, topics = setOf("trainings", "plans", "exercises")) { stats.compute(r) }
    Page({ TopBar(t("tab.stats")) }) {
        Seg(RANGES.map { it.first to t("stats.${it.first}") }, range, "stats-range") { range = it }
        // Nothing below the range selector is drawn until the stats have loaded.
        val s = res?.value ?: return@Page
        Card(tag = "stats-weekly") {
            P(t("stats.weekly"), weight = FontWeight.SemiBold)
            Muted(t("stats.weeklyHint"), size = 13.sp)
            // The counts are also given as the chart's state, for screen readers.
            Box(Modifier.semantics { setState(this, s.weeklyCounts.joinToString(" ") { "${short(it.weekStart, t)}: ${it.count}" }) }.testTag("weekly")) {
                // The weekly target is passed along with the counts and their week labels.
                BarChart(s.weeklyCounts.map { it.count }, s.weeklyCounts.map { short(it.weekStart, t) }, s.weeklyTarget, "weekly-chart")
            }
            // all is true for an empty list too, so the hint also shows when there are no weeks.
            if (s.weeklyCounts.all { it.count == 0 }) Muted(t("stats.emptyHint"), size = 13.sp)
        }
        Card(tag = "stats-completion") {
            P(t("stats.completion"), weight = FontWeight.SemiBold)
            Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The rate is a fraction shown as a rounded percent, so 0.846 shows as 85%. A null
                // rate shows "-".
                P(s.completionRate?.let { "${(it * 100).roundToInt()}%" } ?: "-", size = 26.sp, weight = FontWeight.Bold)
                Muted("${s.doneSets} / ${s.plannedSets}", Modifier.padding(bottom = 4.dp))
            }
            Muted(t("stats.completionHint"), size = 13.sp)
        }
        Card(tag = "stats-parts") {
            P(t("stats.parts"), weight = FontWeight.SemiBold)
            if (s.parts.isEmpty()) Muted(t("stats.noSets"))
            s.parts.forEach { ps ->
                Row(Modifier.fillMaxWidth()) {
                    // Body part labels come from "part.<bodyPart>".
                    P(t("part.${ps.bodyPart}"), Modifier.weight(1f), size = 15.sp)
                    Muted(ps.total.toString())
                }
            }
        }
        StrengthCard(s, r)
        WeightCard(r)
    }
}

@Composable
private fun StrengthCard(s: StatsResult, r: StatRange) {
    val app = LocalApp.current
    val t = app.t
    val p = LocalPalette.current
    // Null until a chip is tapped.
    var picked by remember { mutableStateOf<String?>(null) }
    // Maps each exercise id to its name in app.lang. Ids missing from the map are labelled as
    // deleted.
    val names by load(topics = setOf("exercises")) { exercises.all().associate { it.id to it.name(app.lang) } }
    Card(tag = "stats-strength") {
        P(t("stats.strength"), weight = FontWeight.SemiBold)
        val ids = s.strengthExercises
        if (ids.isEmpty()) { Muted(t("stats.noStrength")); return@Card }
        // The most trained exercise is shown until another is picked.
        val cur = picked?.takeIf { it in ids } ?: ids.first()
        // Only the first eight exercises get chips. A picked id that has left the list falls back
        // to the first one.
        Chips { ids.take(8).forEach { id -> Chip(names?.value?.get(id) ?: t("ex.deleted"), id == cur, "strength-ex") { picked = id } } }
        // Reloads when the chosen exercise or the range changes.
        val pts by load(cur, r, topics = setOf("trainings")) { stats.strength(cur, r) }
        val list = pts?.value ?: return@Card
        if (list.isEmpty()) { Muted(t("stats.noSets")); return@Card }
        LineChart(
            listOf(
                Series(list.map { app.units.toW(it.maxWeightKg) ?: 0.0 }, p.ok, dots = true),
                Series(list.map { app.units.toW(it.estimated1rmKg) ?: 0.0 }, p.link, dashed = true),
            ),
            ends(list.map { it.date }, t), "strength-chart",
        )
        Legend(t("stats.maxWeight") to p.ok, t("stats.e1rm") to p.link)
        Muted(t("stats.unit", "unit" to app.units.weightUnit), size = 12.sp)
    }
}

@Composable
private fun WeightCard(r: StatRange) {
    val app = LocalApp.current
    val t = app.t
    val p = LocalPalette.current
    val trend by load(r, topics = setOf("weights")) { stats.weightTrend(r) }
    Card(tag = "stats-weight") {
        P(t("stats.weightTrend"), weight = FontWeight.SemiBold)
        val w = trend?.value ?: return@Card
        if (w.points.isEmpty()) { Muted(t("weight.none")); return@Card }
        // One point per day, the day's last record, on the days of the average line.
        val days = w.average.map { it.date }
        // associate keeps the last point listed for each local date.
        val daily = w.points.associate { localDate(it.measuredAt) to it.weightKg }
        LineChart(
            listOf(
                Series(w.average.map { daily[it.date] ?: it.weightKg }.map { app.units.toW(it) ?: 0.0 }, p.muted, dots = true, line = false),
                Series(w.average.map { app.units.toW(it.weightKg) ?: 0.0 }, p.ok),
            ),
            ends(days, t), "weight-chart",
        )
        // The legend colours match the two series: muted for single records and ok for the
        // average.
        Legend(t("weight.each") to p.muted, t("weight.avg7") to p.ok)
        Muted(t("stats.unit", "unit" to app.units.weightUnit), size = 12.sp)
    }
}
