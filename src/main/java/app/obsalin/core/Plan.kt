/*
 * Immutable plan record with status, weekly target, timestamps and its list of training days.
 */
package app.obsalin.core

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent from decoded input, leaving activation and end times null and
 * version zero.
 */
@Serializable
data class Plan(
    val id: String,
    val name: String,
    val status: PlanStatus,
    val weeklyTarget: Int,
    val assumptions: String,
    val createdAt: Long,
    val activatedAt: Long? = null,
    val endedAt: Long? = null,
    val version: Long = 0,
    val days: List<TrainingDay>,
)
