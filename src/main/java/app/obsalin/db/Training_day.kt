/*
 * Holds a named day that belongs to a plan by id and position.
 */
package app.obsalin.db

data class Training_day (
  val id: String,
  val plan_id: String,
  val position: Long,
  val name: String,
)
