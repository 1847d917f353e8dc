/*
 * Plan record with a weekly target and assumptions text, whose activation and end times may be
 * null.
 */
package app.obsalin.db

data class Plan(
	val id: String,
	val name: String,
	val status: String,
	val weekly_target: Long,
	val assumptions: String,
	val created_at: Long,
	val activated_at: Long?,
	val ended_at: Long?,
	val version: Long,
)
