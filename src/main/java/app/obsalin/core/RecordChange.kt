package app.obsalin.core

import kotlinx.serialization.Serializable

/**
 * One recorded change to a table row. [beforeJson] is the snapshot of the row
 * before the change, if any.
 */
@Serializable
data class RecordChange(
    val id: String,
    val messageId: String,
    val table: String,
    val rowId: String,
    val op: String,
    val beforeJson: String?,
    val versionAfter: Long,
    val undoneAt: Long?,
)
