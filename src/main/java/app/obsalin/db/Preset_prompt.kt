/*
 * Immutable row of prompt text with a position and a nullable builtin_key.
 */
package app.obsalin.db

public data class Preset_prompt(
  public val id: String,
  public val text: String,
  public val position: Long,
  public val builtin_key: String?,
)
