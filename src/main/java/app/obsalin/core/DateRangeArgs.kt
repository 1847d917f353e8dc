/*
 * Serializable from and to strings, kept as plain text, with no parsing or order check.
 */
package app.obsalin.core

import kotlinx.serialization.Serializable

@Serializable
data class DateRangeArgs(val from: String, val to: String)
