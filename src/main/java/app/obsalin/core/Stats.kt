/*
 * Derives dashboard statistics from stored trainings, weight records and the active plan, reading
 * the store fresh on every call. compute builds a window of week-start dates and then buckets
 * finished trainings into it for weekly counts, plan completion and per-body-part done sets.
 * strength and weightTrend each turn their own date range into a start bound and return chart
 * points sorted by date. Only validStrengthSets and the Rules helpers are shared between the
 * methods.
 */
package app.obsalin.core

import kotlinx.datetime.LocalDate

/**
 * 统计计算. 全部由记录/计划推导, 直接读 store.
 */
class Stats(private val core: FitnessCore) {

    /** 周起点序列, 最近一周在末尾 */
    private fun weeksFor(range: StatRange, today: LocalDate, first: LocalDate?): List<LocalDate> {
        // The window is anchored on the start of today's week, so the last entry is always the
        // current week.
        val endWeek = Rules.weekStart(today)
        val weeks = when (range) {
            StatRange.Weeks4 -> 4
            StatRange.Weeks12 -> 12
            StatRange.All -> {
                // minOf keeps a future first date from producing a negative span; with no
                // trainings, first is null and All yields a single week.
                val startWeek = Rules.weekStart(minOf(first ?: today, today))
                ((endWeek.toEpochDays() - startWeek.toEpochDays()) / 7L + 1L).toInt()
            }
        }
        // For Weeks4 the offsets are 21, 14, 7 and 0 days back, giving the oldest week first.
        return (weeks - 1 downTo 0).map { Rules.addDays(endWeek, -7 * it) }
    }

    /**
     * Returns -1 when the training's week is not in the list, which the weekly loops treat as no
     * bucket.
     */
    private fun weekIndex(weeks: List<LocalDate>, t: Training): Int =
        weeks.indexOf(Rules.weekStart(LocalDate.parse(t.date)))

    suspend fun compute(range: StatRange): StatsResult {
        val today = LocalDate.parse(core.today())
        // In-progress trainings are left out of every figure below.
        val trainings = core.store.allTrainings().filter { it.status != TrainingStatus.InProgress }
        val first = trainings.minOfOrNull { it.date }?.let { LocalDate.parse(it) }
        val weeks = weeksFor(range, today, first)
        val rangeStart = weeks.first()
        val inRange = trainings.filter { LocalDate.parse(it.date) >= rangeStart }

        // 1. 每周完成次数 (一次训练算 1 次, 有 completed set 才算)
        val counts = weeks.mapIndexed { i, w ->
            val c = inRange.count { t ->
                weekIndex(weeks, t) == i &&
                    t.exercises.any { e -> e.sets.any { it.result == SetResult.Done } }
            }
            WeekCount(w.toString(), c)
        }

        // 2. 计划达成率
        val planned = inRange.filter { it.kind == TrainingKind.Plan }
        // plannedSets counts every set of plan trainings whatever its result, while doneSets
        // counts only Done ones.
        val plannedSets = planned.sumOf { t -> t.exercises.sumOf { it.sets.size } }
        val doneSets = planned.sumOf { t -> t.exercises.sumOf { e -> e.sets.count { it.result == SetResult.Done } } }

        // 3. 每周部位completed组数
        val partsMap = LinkedHashMap<String, IntArray>()
        for (t in inRange) {
            val wi = weekIndex(weeks, t)
            for (e in t.exercises) {
                // Exercises missing from the catalog, or without a body part, are skipped.
                val part = core.exercises.get(e.exerciseId)?.bodyPart ?: continue
                val done = e.sets.count { it.result == SetResult.Done }
                // Each body part gets one counter per week, created lazily, and wi >= 0 keeps
                // dates outside the window from indexing the array.
                if (done > 0 && wi >= 0) partsMap.getOrPut(part) { IntArray(weeks.size) } [wi] += done
            }
        }
        val parts = partsMap.map { (p, arr) -> PartSets(p, arr.toList(), arr.sum()) }
            .sortedByDescending { it.total }

        // 4. completed次数最多的力量动作
        val strength = trainings.flatMap { it.exercises }
            .filter { it.recordMode == RecordMode.WeightReps && validStrengthSets(it).isNotEmpty() }
            .groupingBy { it.exerciseId }.eachCount()
            .entries.sortedByDescending { it.value }
            .map { it.key }

        val plan = core.plans.active()
        return StatsResult(
            weeks = weeks.map { it.toString() },
            weeklyCounts = counts,
            weeklyTarget = plan?.weeklyTarget,
            doneSets = doneSets,
            plannedSets = plannedSets,
            completionRate = if (plannedSets == 0) null else doneSets.toDouble() / plannedSets,
            parts = parts,
            strengthExercises = strength,
        )
    }

    /** 力量 / 1RM 统计的有效组 (异常值过滤) */
    private fun validStrengthSets(e: TrainingExercise) = e.sets.filter {
        // A null reps value becomes 0 and fails the 1..12 check.
        it.result == SetResult.Done && (it.actualReps ?: 0) in 1..12 && it.actualWeightKg != null
    }

    suspend fun strength(exerciseId: String, range: StatRange): List<StrengthPoint> {
        val today = LocalDate.parse(core.today())
        val rangeStart = when (range) {
            // Minus 21 days starts at the same week as weeksFor's Weeks4 list; minus 77 days gives
            // 12 weeks.
            StatRange.Weeks4 -> Rules.addDays(Rules.weekStart(today), -21).toString()
            StatRange.Weeks12 -> Rules.addDays(Rules.weekStart(today), -77).toString()
            // Dates are compared as ISO strings, so this bound lets every date through.
            StatRange.All -> "0000-00-00"
        }
        return core.store.allTrainings()
            .filter { it.status != TrainingStatus.InProgress && it.date >= rangeStart }
            .flatMap { t ->
                t.exercises.filter { it.exerciseId == exerciseId && it.recordMode == RecordMode.WeightReps }
                    .flatMap { e -> validStrengthSets(e).map { t.date to it } }
            }
            .groupBy({ it.first }, { it.second })
            .map { (date, sets) ->
                StrengthPoint(
                    date,
                    sets.maxOf { it.actualWeightKg ?: 0.0 },
                    sets.maxOf { Rules.epley(it.actualWeightKg ?: 0.0, it.actualReps ?: 0) },
                )
            }
            .sortedBy { it.date }
    }

    suspend fun weightTrend(range: StatRange): WeightTrend {
        val zone = core.env.timeZone()
        val today = LocalDate.parse(core.today())
        val records = core.store.allWeights()
            .sortedWith(compareBy({ it.measuredAt }, { it.createdAt }))
        val rangeStart = when (range) {
            // Minus 27 days covers 28 days including today, and minus 83 covers 84.
            StatRange.Weeks4 -> Rules.addDays(today, -27)
            StatRange.Weeks12 -> Rules.addDays(today, -83)
            StatRange.All -> null
        }

        // 每天保留当日最后一条
        val perDay = records.groupBy { Rules.localDate(it.measuredAt, zone) }
            .mapValues { it.value.last().weightKg }
            .toSortedMap()
        val averageAll = perDay.keys.map { day ->
            val window = perDay.filterKeys { it > Rules.addDays(day, -7) && it <= day }.values
            AveragePoint(day.toString(), window.average())
        }
        // The averages are computed over the whole history before filtering, so early in-range
        // days still average in older weights.
        val average = averageAll.filter { rangeStart == null || LocalDate.parse(it.date) >= rangeStart }
        val points = records
            .filter { rangeStart == null || Rules.localDate(it.measuredAt, zone) >= rangeStart }
            .map { WeightPoint(it.id, it.measuredAt, it.weightKg) }
        return WeightTrend(points, average)
    }
}
