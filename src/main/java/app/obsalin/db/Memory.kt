/*
 * Categorized text with its source, two timestamps and a version number, held as an immutable
 * value.
 */
package app.obsalin.db

data class Memory(
	val id: String,
	val category: String,
	val text: String,
	val source: String,
	val created_at: Long,
	val updated_at: Long,
	val version: Long,
)
