/*
 * Serializable reminder settings whose defaults let decoding omit any field: no weekdays, null
 * time, off false.
 */
package app.obsalin.core

import kotlinx.serialization.Serializable

@Serializable
data class ReminderArgs(val weekdays: List<Int> = emptyList(), val time: String? = null, val off: Boolean = false)
