/*
 * Immutable profile row keyed by a Long id and carrying a version; only nickname is nullable.
 */
package app.obsalin.db

public data class Profile(
  public val id: Long,
  public val nickname: String?,
  public val sex: String,
  public val birth_year: Long,
  public val height_cm: Double,
  public val experience: String,
  public val version: Long,
)
