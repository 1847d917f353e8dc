/*
 * Holds one weight in kilograms with two Long timestamps and a version.
 */
package app.obsalin.db

data class Weight_record (
  val id: String,
  val weight_kg: Double,
  val measured_at: Long,
  val created_at: Long,
  val version: Long,
)
