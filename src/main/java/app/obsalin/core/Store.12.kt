package app.obsalin.core

import app.cash.sqldelight.async.coroutines.awaitAsList
import app.cash.sqldelight.async.coroutines.awaitAsOneOrNull
import app.obsalin.db.FitnessDb
import app.obsalin.db.Record_change

class Store(private val db: FitnessDb) {

    // ── conversations ────────────────────────────────────────────────────

    /** The files referenced by a conversation's attachments, each followed by the files of
     *  that attachment's stored frames. */
    suspend fun conversationFiles(conversationId: String): List<String> =
        db.chatQueries.attachmentsOfConversation(conversationId).awaitAsList().flatMap { a ->
            listOf(a.file_path) + db.chatQueries.framesOf(a.id).awaitAsList().map { it.file_path }
        }

    /** Deletes every message of the conversation through [deleteMessage], then the conversation
     *  itself. */
    suspend fun deleteConversation(id: String) {
        // Each message goes through deleteMessage one at a time rather than a bulk delete. The
        // conversation row is removed only after all of them.
        db.chatQueries.messagesOf(id).awaitAsList().forEach { deleteMessage(it.id) }
        db.chatQueries.deleteConversation(id)
    }

    /**
     * The when has no else branch, so adding a Part subtype fails to compile until it is given its
     * own kind string here.
     */
    private fun kindOf(p: Part): String = when (p) {
        is Part.Text         -> "text"
        is Part.Attachment   -> "attachment"
        is Part.ToolProgress -> "tool_progress"
        is Part.RecordCard   -> "record_card"
        is Part.DraftCard    -> "draft_card"
        is Part.Notice       -> "notice"
    }

    // ── record_change (the undo ledger) ──────────────────────────────────

    private fun change(r: Record_change) = RecordChange(
        r.id, r.message_id, r.table_name, r.row_id, r.op, r.before_json, r.version_after, r.undone_at,
    )

    suspend fun putChange(c: RecordChange) {
        db.chatQueries.insertChange(
            c.id, c.messageId, c.table, c.rowId, c.op,
            c.beforeJson, c.versionAfter, c.undoneAt,
        )
    }

    /**
     * Returns null when no change row has this id.
     */
    suspend fun change(id: String): RecordChange? =
        db.chatQueries.changeById(id).awaitAsOneOrNull()?.let { change(it) }

    suspend fun changesOf(messageId: String): List<RecordChange> =
        db.chatQueries.changesOf(messageId).awaitAsList().map { change(it) }

    suspend fun markUndone(id: String, at: Long) {
        // The query takes the timestamp first and the change id second, the reverse of this
        // method's parameters.
        db.chatQueries.markUndone(at, id)
    }

    suspend fun deleteChangesOf(messageId: String) {
        db.chatQueries.deleteChangesOf(messageId)
    }

    // ── memories ─────────────────────────────────────────────────────────

    // A stored category that matches no known wire value is rejected as a bad value.
    private fun memory(r: app.obsalin.db.Memory): Memory {
        // Matches on the stored wire value, not the enum constant name.
        val category = MemoryCategory.values().firstOrNull { it.wire == r.category }
            ?: throw CoreException("bad_value", r.category)
        return Memory(
            r.id, category, r.text, r.source, r.created_at, r.updated_at, r.version,
        )
    }

}
