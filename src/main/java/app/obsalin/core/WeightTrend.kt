package app.obsalin.core

import kotlinx.serialization.Serializable

/** Weight points together with their averaged series. */
@Serializable
public data class WeightTrend(
    val points: List<WeightPoint>,
    val average: List<AveragePoint>,
)
