package app.obsalin.core

import java.text.Normalizer
import kotlin.math.roundToInt
import kotlin.time.Instant
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.plus
import kotlinx.datetime.toLocalDateTime

/** Pure domain rules shared by the core: vocabularies, dates, set results, names and units. */
object Rules {
    val BODY_PARTS: List<String> = listOf(
        "back", "cardio", "chest", "lower arms", "lower legs", "neck", "shoulders", "upper arms",
        "upper legs", "waist",
    )
    val EQUIPMENT: List<String> = listOf(
        "assisted", "band", "barbell", "body weight", "bosu ball", "cable", "dumbbell",
        "elliptical machine", "ez barbell", "hammer", "kettlebell", "leverage machine", "medicine ball",
        "olympic barbell", "resistance band", "roller", "rope", "skierg machine", "sled machine",
        "smith machine", "stability ball", "stationary bike", "stepmill machine", "tire", "trap bar",
        "upper body ergometer", "weighted", "wheel roller",
    )
    val TARGETS: List<String> = listOf(
        "abductors", "abs", "adductors", "biceps", "calves", "cardiovascular system", "delts",
        "forearms", "glutes", "hamstrings", "lats", "levator scapulae", "pectorals", "quads",
        "serratus anterior", "spine", "traps", "triceps", "upper back",
    )

    /** Keys of the built-in chat presets; their text is the localized "preset.<key>" string. */
    val BUILTIN_PRESET_KEYS: List<String> = listOf("today", "adjust", "alt", "weight", "plan")

    // ---- dates ----

    fun localDate(millis: Long, zone: TimeZone): LocalDate =
        Instant.fromEpochMilliseconds(millis).toLocalDateTime(zone).date

    fun addDays(date: LocalDate, days: Int): LocalDate = date.plus(days, DateTimeUnit.DAY)

    /** The Monday of the week holding [date]. */
    fun weekStart(date: LocalDate): LocalDate = addDays(date, 1 - date.dayOfWeek.isoDayNumber)

    // ---- plans and trainings ----

    /** Index of the day after [lastDayId] in rotation; 0 when none or unknown, -1 when there are no days. */
    fun nextDayIndex(days: List<TrainingDay>, lastDayId: String?): Int {
        if (days.isEmpty()) return -1
        val last = days.indexOfFirst { it.id == lastDayId }
        return if (last < 0) 0 else (last + 1) % days.size
    }

    /** Sets still pending when a training ends count as not done. */
    fun finishSets(sets: List<TrainingSet>): List<TrainingSet> =
        sets.map { if (it.result == SetResult.Pending) it.copy(result = SetResult.NotDone) else it }

    /** Completed when every set is done, otherwise partial. */
    fun resultOf(exercises: List<TrainingExercise>): TrainingStatus {
        val sets = exercises.flatMap { it.sets }
        return if (sets.isNotEmpty() && sets.all { it.result == SetResult.Done }) TrainingStatus.Completed
        else TrainingStatus.Partial
    }

    /** Estimated one-rep max (Epley). */
    fun epley(weightKg: Double, reps: Int): Double = weightKg * (1 + reps / 30.0)

    fun validGoal(goal: String): Boolean = goal.isNotBlank()

    // ---- names ----

    /** Form used to compare names: NFKC, lower case, letters and digits only. */
    fun normalize(text: String): String =
        Normalizer.normalize(text, Normalizer.Form.NFKC).lowercase().filter { it.isLetterOrDigit() }

    /** Similarity of two names in 0..1 (Dice coefficient of the normalized names' character pairs). */
    fun similarity(a: String, b: String): Double {
        val x = normalize(a)
        val y = normalize(b)
        if (x.isEmpty() || y.isEmpty()) return 0.0
        if (x == y) return 1.0
        if (x.length < 2 || y.length < 2) return 0.0
        val pairs = x.windowed(2).groupingBy { it }.eachCount().toMutableMap()
        var common = 0
        for (p in y.windowed(2)) {
            val n = pairs[p] ?: 0
            if (n > 0) { common++; pairs[p] = n - 1 }
        }
        return 2.0 * common / (x.length - 1 + y.length - 1)
    }

    // ---- units ----

    private const val KG_PER_LB = 0.45359237

    fun kgToLb(kg: Double): Double = kg / KG_PER_LB

    fun lbToKg(lb: Double): Double = lb * KG_PER_LB

    /** Height in whole feet and inches. */
    fun cmToFtIn(cm: Double): Pair<Int, Int> {
        val inches = (cm / 2.54).roundToInt()
        return inches / 12 to inches % 12
    }
}
