/*
 * Immutable row holding one step text of an exercise for a lang at a position.
 */
package app.obsalin.db

data class Exercise_step(
  val exercise_id: String,
  val lang: String,
  val position: Long,
  val text: String,
)
