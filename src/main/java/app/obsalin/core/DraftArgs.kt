/*
 * Serializable draft input; the serialized key is literally weekly_target, since no rename
 * annotation is used.
 */
package app.obsalin.core

import kotlinx.serialization.Serializable

@Serializable
data class DraftArgs(
    val name: String,
    val weekly_target: Int,
    val assumptions: String,
    val days: List<DayArgs>,
)
