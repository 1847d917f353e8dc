/*
 * Links an exercise id to a training at a position, with a name and a record mode.
 */
package app.obsalin.db

data class Training_exercise (
  val id: String,
  val training_id: String,
  val position: Long,
  val exercise_id: String,
  val name_snapshot: String,
  val record_mode: String,
)
