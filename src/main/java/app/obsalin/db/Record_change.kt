/*
 * Immutable row tying an op on table_name and row_id to a message id, with a nullable before_json
 * and undone_at.
 */
package app.obsalin.db

public data class Record_change(
  public val id: String,
  public val message_id: String,
  public val table_name: String,
  public val row_id: String,
  public val op: String,
  public val before_json: String?,
  public val version_after: Long,
  public val undone_at: Long?,
)
