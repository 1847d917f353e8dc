/*
 * Message in a conversation with role and status; model id and thinking depth may be null.
 */
package app.obsalin.db

data class Message(
	val id: String,
	val conversation_id: String,
	val role: String,
	val status: String,
	val model_id: String?,
	val thinking_depth: String?,
	val created_at: Long,
)
