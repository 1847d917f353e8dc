/*
 * Immutable exercise row; dataset_id is its only nullable field.
 */
package app.obsalin.db

data class Exercise(
  val id: String,
  val source: String,
  val dataset_id: String?,
  val body_part: String,
  val equipment: String,
  val target: String,
  val record_mode: String,
  val version: Long,
)
