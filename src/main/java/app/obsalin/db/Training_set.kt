/*
 * Holds one set's target and actual reps, weight and duration, each nullable, alongside its
 * required rest seconds and result.
 */
package app.obsalin.db

data class Training_set (
  val id: String,
  val training_exercise_id: String,
  val position: Long,
  val target_reps: Long?,
  val target_weight_kg: Double?,
  val target_duration_s: Long?,
  val rest_s: Long,
  val result: String,
  val actual_reps: Long?,
  val actual_weight_kg: Double?,
  val actual_duration_s: Long?,
)
