/*
 * Serializable record linking a dataset id to a body part, equipment, target and record mode.
 */
package app.obsalin.core

import kotlinx.serialization.Serializable

@Serializable
data class PackEntry(
    val datasetId: String,
    val bodyPart: String,
    val equipment: String,
    val target: String,
    val recordMode: RecordMode
)
