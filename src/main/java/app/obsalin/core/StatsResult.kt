/*
 * Serializable set statistics: weekly counts with an optional target, done versus planned sets, a
 * nullable completion rate and PartSets entries.
 */
package app.obsalin.core

import kotlinx.serialization.Serializable

@Serializable
public data class StatsResult(
    public val weeks: List<String>,
    public val weeklyCounts: List<WeekCount>,
    public val weeklyTarget: Int?,
    public val doneSets: Int,
    public val plannedSets: Int,
    public val completionRate: Double?,
    public val parts: List<PartSets>,
    public val strengthExercises: List<String>,
)
