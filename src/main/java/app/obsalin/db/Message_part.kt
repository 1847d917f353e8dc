/*
 * Piece of a message, identified by message id and position, carrying a kind and a string payload.
 */
package app.obsalin.db

data class Message_part(
	val message_id: String,
	val position: Long,
	val kind: String,
	val payload: String,
)
