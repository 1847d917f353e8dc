/*
 * Immutable row linking a provider_id to a model_id, with its capability flags stored as Long.
 */
package app.obsalin.db

data class Custom_model(
  val id: String,
  val provider_id: String,
  val model_id: String,
  val supports_image: Long,
  val supports_thinking: Long,
)
