/*
 * Serializable record holding a per-week Int list and a separate total for one body part.
 */
package app.obsalin.core

import kotlinx.serialization.Serializable

@Serializable
data class PartSets(val bodyPart: String, val perWeek: List<Int>, val total: Int)
