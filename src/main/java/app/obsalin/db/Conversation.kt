/*
 * Immutable conversation row; model_ref, summary and summary_until may be null.
 */
package app.obsalin.db

data class Conversation(
  val id: String,
  val title: String,
  val model_ref: String?,
  val created_at: Long,
  val last_active_at: Long,
  val summary: String?,
  val summary_until: Long?,
)
