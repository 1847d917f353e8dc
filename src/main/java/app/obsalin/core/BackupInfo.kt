/*
 * Serializable summary holding a version, an export time, and counts of trainings, conversations
 * and files.
 */
package app.obsalin.core

import kotlinx.serialization.Serializable

@Serializable
data class BackupInfo(
    val version: Int,
    val exportedAt: Long,
    val trainings: Int,
    val conversations: Int,
    val files: Int,
)
