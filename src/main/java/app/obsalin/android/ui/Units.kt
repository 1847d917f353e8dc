package app.obsalin.android.ui

import app.obsalin.core.Rules
import java.text.Normalizer
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.roundToInt

/**
 * User-facing unit conversions between the stored kg / cm and the chosen display units.
 */
class Units(val weightUnit: String, val heightUnit: String) {
    /**
     * Any unit other than "lb" is treated as kg.
     */
    private val lb get() = weightUnit == "lb"

    /** kg -> display weight (rounded to 1 dp). */
    fun toW(kg: Double?): Double? = kg?.let { round1(if (lb) Rules.kgToLb(it) else it) }

    /** typed display weight -> kg. */
    fun fromW(value: Double): Double = if (lb) Rules.lbToKg(value) else value

    /** kg -> e.g. "66.4 kg" / "146.3 lb" ("-" when unknown). */
    fun w(kg: Double?): String = toW(kg)?.let { "${num(it)} $weightUnit" } ?: "-"

    /** cm -> e.g. "170.3 cm" or ft+in ("5′7″"). */
    fun h(cm: Double): String =
        if (heightUnit == "ft_in") { val (f, i) = Rules.cmToFtIn(cm); "$f′$i″" } else "${num(round1(cm))} cm"
}

/**
 * Halves round up: 1.25 -> 12.5 -> 13 -> 1.3, but -1.25 gives -1.2. NaN throws.
 */
fun round1(v: Double) = (v * 10).roundToInt() / 10.0
/**
 * Whole values drop ".0", so 66.0 becomes "66" while 66.4 stays "66.4".
 */
fun num(v: Double) = if (v == v.toLong().toDouble()) v.toLong().toString() else v.toString()

/** Epoch ms -> local ISO date "yyyy-MM-dd". */
fun localDate(ms: Long): String =
    Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalDate().toString()

/** Epoch ms -> local "yyyy-MM-dd HH:mm". */
fun localDateTime(ms: Long): String =
    Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault())
        .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))

/**
 * This uses the system default zone, like localDate, so stored dates compare consistently with it.
 */
fun today(): String = LocalDate.now().toString()

/** Seconds -> "M:SS". */
fun mmss(seconds: Long): String = "%d:%02d".format(seconds / 60, seconds % 60)

/** Input ⇄ storage (digits+.), fullwidth-fold, comma-decimal. null when not a number. */
fun parseNum(text: String): Double? {
    // NFKC folds fullwidth digits and signs. The ideographic full stop and commas are mapped to
    // '.' explicitly, so "1,5" gives 1.5 and "1,000" gives 1.0.
    val s = Normalizer.normalize(text, Normalizer.Form.NFKC).trim().replace('。', '.').replace(',', '.')
    return s.toDoubleOrNull()
}

/** Day label: today / yesterday / date (localized). */
fun dayLabel(date: String, t: Strings): String {
    // This throws unless the date is ISO "yyyy-MM-dd".
    val d = LocalDate.parse(date)
    val today = LocalDate.now()
    return when (d) {
        today -> t("date.today")
        today.minusDays(1) -> t("date.yesterday")
        else -> t("date.md", "y" to d.year, "m" to d.monthValue, "d" to d.dayOfMonth)
    }
}
