/*
 * Serializable wrapper holding one nullable reminder, so input can carry null.
 */
package app.obsalin.core

import kotlinx.serialization.Serializable

@Serializable
data class ReminderInput(val reminder: Reminder?)
