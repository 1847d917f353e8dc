/*
 * Immutable row value holding an exercise id, a training day id, a position and a note.
 */
package app.obsalin.db

public data class Plan_exercise(
  public val id: String,
  public val training_day_id: String,
  public val position: Long,
  public val exercise_id: String,
  public val note: String,
)
