/*
 * Pairs a string key with a string value; equality covers both fields.
 */
package app.obsalin.db

data class Setting (
  val key: String,
  val value_: String,
)
