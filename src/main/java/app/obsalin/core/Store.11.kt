package app.obsalin.core

import app.cash.sqldelight.async.coroutines.awaitAsList
import app.obsalin.db.FitnessDb

class Store(private val db: FitnessDb) {


    // ---- Chat messages ---------------------------------------------------------

    suspend fun putMessage(m: ChatMessage) {
        db.chatQueries.insertMessage(
            m.id, m.conversationId, m.role.wire, m.status.wire, m.modelId,
            m.thinkingDepth?.wire, m.createdAt,
        )
        // Clear old parts first so saving the same message again keeps only its current parts; the
        // index records their order.
        db.chatQueries.deletePartsOf(m.id)
        m.parts.forEachIndexed { i, p ->
            db.chatQueries.insertPart(m.id, i.toLong(), kindOf(p), coreJson.encodeToString(Part.serializer(), p))
        }
        m.attachments.forEach { a ->
            db.chatQueries.insertAttachment(a.id, m.id, a.kind.wire, a.mime, a.filePath, a.durationMs)
            db.chatQueries.deleteFramesOf(a.id)
            a.frames.forEach { f -> db.chatQueries.insertFrame(a.id, f.timeMs, f.filePath) }
        }
    }

    suspend fun setMessageStatus(id: String, status: MessageStatus) {
        db.chatQueries.setMessageStatus(status.wire, id)
    }

    suspend fun deleteMessage(id: String) {
        // Frames are found through attachment ids, so they must be deleted before the attachments
        // themselves.
        db.chatQueries.attachmentsOf(id).awaitAsList().forEach { db.chatQueries.deleteFramesOf(it.id) }
        db.chatQueries.deleteAttachmentsOf(id)
        db.chatQueries.deletePartsOf(id)
        db.chatQueries.deleteMessage(id)
    }

}
