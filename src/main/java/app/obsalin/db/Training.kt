/*
 * Holds one training's fields, where plan, day and end time may be null and all others are
 * required.
 */
package app.obsalin.db

data class Training (
  val id: String,
  val kind: String,
  val plan_id: String?,
  val training_day_id: String?,
  val day_name: String,
  val status: String,
  val date: String,
  val started_at: Long,
  val ended_at: Long?,
  val feeling: String,
  val version: Long,
)
