/*
 * Job record holding status, attempt count, an optional error, a goal and optional plan and
 * conversation ids.
 */
package app.obsalin.db

data class Generation_job(
	val id: String,
	val status: String,
	val attempts: Long,
	val error: String?,
	val goal: String,
	val plan_id: String?,
	val conversation_id: String?,
	val created_at: Long,
	val updated_at: Long,
)
