/*
 * Immutable attachment row tied to a message by message_id; duration_ms may be null.
 */
package app.obsalin.db

data class Attachment(
  val id: String,
  val message_id: String,
  val kind: String,
  val mime: String,
  val file_path: String,
  val duration_ms: Long?,
)
