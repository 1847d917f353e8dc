/*
 * Immutable row for one set under a plan exercise; the three targets may be null, but rest_s may
 * not.
 */
package app.obsalin.db

public data class Plan_set(
  public val id: String,
  public val plan_exercise_id: String,
  public val position: Long,
  public val target_reps: Long?,
  public val target_weight_kg: Double?,
  public val target_duration_s: Long?,
  public val rest_s: Long,
)
