/*
 * Immutable per-lang name row for an exercise, holding text, normalized and is_alias.
 */
package app.obsalin.db

data class Exercise_name(
  val exercise_id: String,
  val lang: String,
  val text: String,
  val is_alias: Long,
  val normalized: String,
)
