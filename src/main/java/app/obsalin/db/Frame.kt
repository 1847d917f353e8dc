/*
 * Pairs an attachment id and a time value with a file path; instances compare equal field by
 * field.
 */
package app.obsalin.db

data class Frame(
	val attachment_id: String,
	val time_ms: Long,
	val file_path: String,
)
