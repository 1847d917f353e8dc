/*
 * Immutable provider row; base_url, secret_ref and tested_at are nullable, and session_only is
 * stored as a Long.
 */
package app.obsalin.db

public data class Provider(
  public val id: String,
  public val kind: String,
  public val name: String,
  public val base_url: String?,
  public val model_id: String,
  public val secret_ref: String?,
  public val session_only: Long,
  public val tested_at: Long?,
)
