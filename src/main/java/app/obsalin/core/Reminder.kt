package app.obsalin.core

import kotlinx.serialization.Serializable

/**
 * A weekly reminder: the weekdays it applies to and its time of day.
 */
@Serializable
data class Reminder(
    val weekdays: List<Int>,
    val time: String,
)
