/*
 * Serializable record of one training session, optionally tied to a plan and training day, with
 * status, timing and exercises.
 */
package app.obsalin.core

import kotlinx.serialization.Serializable

/**
 * Defaulted fields may be absent when decoding; endedAt stays null unless given.
 */
@Serializable
data class Training(
    val id: String,
    val kind: TrainingKind,
    val planId: String? = null,
    val trainingDayId: String? = null,
    val dayName: String = "",
    val status: TrainingStatus,
    val date: String,
    val startedAt: Long,
    val endedAt: Long? = null,
    val feeling: String = "",
    val version: Long = 0,
    val exercises: List<TrainingExercise>,
)
