package app.obsalin.core

import app.cash.sqldelight.async.coroutines.awaitAsList
import app.cash.sqldelight.async.coroutines.awaitAsOneOrNull
import app.cash.sqldelight.db.SqlDriver
import app.obsalin.db.FitnessDb

@Suppress("TooManyFunctions")
class Store(driver: SqlDriver) {

    private val db = FitnessDb(driver)

    // Child rows are removed first, then the training itself.
    suspend fun deleteTraining(id: String) {
        db.trainingQueries.deleteTrainingChildren(id).await()
        db.trainingQueries.deleteTraining(id)
    }

    // --- chat ---------------------------------------------------------------

    private fun conversation(r: app.obsalin.db.Conversation) =
        Conversation(r.id, r.title, r.model_ref, r.created_at, r.last_active_at, r.summary, r.summary_until)

    /**
     * Returns null when no conversation has this id.
     */
    suspend fun conversation(id: String): Conversation? = db.chatQueries
        .conversationById(id).awaitAsOneOrNull()?.let { conversation(it) }

    suspend fun conversations(): List<Conversation> =
        db.chatQueries.allConversations().awaitAsList().map { conversation(it) }

    suspend fun putConversation(c: Conversation) {
        db.chatQueries.insertConversation(
            c.id, c.title, c.modelRef, c.createdAt, c.lastActiveAt, c.summary,
            c.summaryUntil,
        )
    }

    suspend fun renameConversation(id: String, title: String) {
        // Arguments follow the query's placeholder order, so the new value comes before the id;
        // the touch, model and summary setters below do the same.
        db.chatQueries.renameConversation(title, id)
    }

    suspend fun touchConversation(id: String, at: Long) {
        db.chatQueries.touchConversation(at, id)
    }

    suspend fun setConversationModel(id: String, modelRef: String) {
        db.chatQueries.setConversationModel(modelRef, id)
    }

    suspend fun setSummary(id: String, summary: String, until: Long?) {
        db.chatQueries.setSummary(summary, until, id)
    }

    suspend fun searchConversationIds(q: String): List<String> =
        db.chatQueries.searchConversationIds(q).awaitAsList()

    @Throws(CoreException::class)
    private suspend fun attachment(r: app.obsalin.db.Attachment): Attachment {
        // Frames are read with a separate query for each attachment, keyed by its id.
        val frames = db.chatQueries.framesOf(r.id).awaitAsList().map { Frame(it.time_ms, it.file_path) }
        return Attachment(
            r.id,
            AttachmentKind.values().firstOrNull { it.wire == r.kind } ?: throw CoreException("bad_value", r.kind),
            r.mime,
            r.file_path,
            r.duration_ms,
            frames,
        )
    }
}
