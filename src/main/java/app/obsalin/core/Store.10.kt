package app.obsalin.core

import app.cash.sqldelight.async.coroutines.awaitAsList
import app.cash.sqldelight.async.coroutines.awaitAsOneOrNull
import app.obsalin.db.FitnessDb
import app.obsalin.db.Message

/**
 * Stored wire strings that match no enum entry raise CoreException("bad_value") rather than being
 * skipped.
 */
class Store(private val db: FitnessDb) {

    // ---- messages ----

    // Parts and attachments are loaded first, then the wire values are resolved.
    private suspend fun message(r: Message) = ChatMessage(
        parts = db.chatQueries.partsOf(r.id).awaitAsList().map { coreJson.decodeFromString<Part>(it.payload) },
        attachments = db.chatQueries.attachmentsOf(r.id).awaitAsList().map { attachment(it) },
        id = r.id,
        conversationId = r.conversation_id,
        role = MessageRole.entries.firstOrNull { it.wire == r.role } ?: throw CoreException("bad_value", r.role),
        status = MessageStatus.entries.firstOrNull { it.wire == r.status } ?: throw CoreException("bad_value", r.status),
        modelId = r.model_id,
        thinkingDepth = r.thinking_depth?.let { v -> ThinkingDepth.entries.firstOrNull { it.wire == v } ?: throw CoreException("bad_value", v) },
        createdAt = r.created_at,
    )

    /**
     * Null only when no row has this id. A row whose stored values match no enum entry throws
     * instead.
     */
    suspend fun message(id: String): ChatMessage? =
        db.chatQueries.messageById(id).awaitAsOneOrNull()?.let { message(it) }

    /**
     * Each row costs two more queries (parts and attachments), so n messages take 1 + 2n queries.
     * One row with an unknown role or status throws and fails the whole list.
     */
    suspend fun messages(conversationId: String): List<ChatMessage> =
        db.chatQueries.messagesOf(conversationId).awaitAsList().map { message(it) }

    // (id, conversation_id) pairs
    suspend fun messageIdsWithStatus(status: MessageStatus): List<Pair<String, String>> =
        db.chatQueries.messagesByStatus(status.wire).awaitAsList()
            .map { it.id to it.conversation_id }

}
