/*
 * Wraps a SQL driver with typed reads and writes over the chat tables: conversation, message,
 * message_part, attachment, frame and record_change. Each read comes in two forms: one takes a
 * mapper over the raw column values, and the other builds the row type. Both return a Query that
 * runs its SQL each time it is executed and re-runs for listeners when one of its tables changes.
 * Each write runs one statement through the driver, awaits its row count, then calls notifyQueries
 * with the tables it touched. Reads and writes share only the driver and its listener registry, so
 * the tables a write emits must cover every table a watching query reads.
 */
package app.obsalin.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.SuspendingTransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Inherits transaction support and notifyQueries from the suspending transacter. Notifications
 * raised inside one of its transactions are held until the outermost transaction commits, so
 * listeners see committed data rather than each step.
 */
public class ChatQueries(
  driver: SqlDriver,
) : SuspendingTransacterImpl(driver) {
  /**
   * Reads the single conversation whose id matches, and the Query binds that id on every
   * execution. Columns are read by position in SELECT order, so these indexes must follow the
   * column list in ConversationByIdQuery. A NULL in id, title, created_at or last_active_at throws
   * NullPointerException at the !! while mapping. model_ref, summary and summary_until pass
   * through as null.
   */
  public fun <T : Any> conversationById(id: String, mapper: (
    id: String,
    title: String,
    model_ref: String?,
    created_at: Long,
    last_active_at: Long,
    summary: String?,
    summary_until: Long?
  ) -> T): Query<T> = ConversationByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5),
      cursor.getLong(6)
    )
  }

  /**
   * Builds Conversation rows. The first lambda parameter is named id_ only because id is already
   * this function's parameter.
   */
  public fun conversationById(id: String): Query<Conversation> = conversationById(id) { id_,
      title, model_ref, created_at, last_active_at, summary, summary_until ->
    Conversation(
      id_,
      title,
      model_ref,
      created_at,
      last_active_at,
      summary,
      summary_until
    )
  }

  /**
   * Lists every conversation with the newest activity first. Rows with equal last_active_at are
   * ordered by id descending, so for two rows both at 100 with ids a and b, b comes first. It has
   * no parameters, so it uses the library's Query factory directly and listens on the conversation
   * table.
   */
  public fun <T : Any> allConversations(mapper: (
    id: String,
    title: String,
    model_ref: String?,
    created_at: Long,
    last_active_at: Long,
    summary: String?,
    summary_until: Long?
  ) -> T): Query<T> = Query(-182097235, arrayOf("conversation"), driver, "Chat.sq",
      "allConversations",
      "SELECT conversation.id, conversation.title, conversation.model_ref, conversation.created_at, conversation.last_active_at, conversation.summary, conversation.summary_until FROM conversation ORDER BY last_active_at DESC, id DESC")
      { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5),
      cursor.getLong(6)
    )
  }

  /**
   * Conversation-typed form of the list above. touchConversation changes the sort key, so a
   * touched conversation moves to the head of this list on its next run.
   */
  public fun allConversations(): Query<Conversation> = allConversations { id, title, model_ref,
      created_at, last_active_at, summary, summary_until ->
    Conversation(
      id,
      title,
      model_ref,
      created_at,
      last_active_at,
      summary,
      summary_until
    )
  }

  /**
   * Reads one message by id. role, status and created_at are asserted non-null with !!, while
   * model_id and thinking_depth may be null.
   */
  public fun <T : Any> messageById(id: String, mapper: (
    id: String,
    conversation_id: String,
    role: String,
    status: String,
    model_id: String?,
    thinking_depth: String?,
    created_at: Long
  ) -> T): Query<T> = MessageByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5),
      cursor.getLong(6)!!
    )
  }

  public fun messageById(id: String): Query<Message> = messageById(id) { id_, conversation_id, role,
      status, model_id, thinking_depth, created_at ->
    Message(
      id_,
      conversation_id,
      role,
      status,
      model_id,
      thinking_depth,
      created_at
    )
  }

  /**
   * Lists a conversation's messages oldest first, with rowid breaking ties among messages stamped
   * with the same created_at. INSERT OR REPLACE removes the old row and inserts a new one, so a
   * replaced message can take a new rowid and move behind its same-time peers.
   */
  public fun <T : Any> messagesOf(conversation_id: String, mapper: (
    id: String,
    conversation_id: String,
    role: String,
    status: String,
    model_id: String?,
    thinking_depth: String?,
    created_at: Long
  ) -> T): Query<T> = MessagesOfQuery(conversation_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5),
      cursor.getLong(6)!!
    )
  }

  public fun messagesOf(conversation_id: String): Query<Message> = messagesOf(conversation_id) { id,
      conversation_id_, role, status, model_id, thinking_depth, created_at ->
    Message(
      id,
      conversation_id_,
      role,
      status,
      model_id,
      thinking_depth,
      created_at
    )
  }

  /**
   * Finds messages across all conversations whose status equals the given string. The match uses =
   * on the text, so values must be spelled exactly as insertMessage or setMessageStatus wrote
   * them. There is no ORDER BY, so rows come back in whatever order SQLite returns.
   */
  public fun <T : Any> messagesByStatus(status: String, mapper: (
    id: String,
    conversation_id: String,
    role: String,
    status: String,
    model_id: String?,
    thinking_depth: String?,
    created_at: Long
  ) -> T): Query<T> = MessagesByStatusQuery(status) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5),
      cursor.getLong(6)!!
    )
  }

  public fun messagesByStatus(status: String): Query<Message> = messagesByStatus(status) { id,
      conversation_id, role, status_, model_id, thinking_depth, created_at ->
    Message(
      id,
      conversation_id,
      role,
      status_,
      model_id,
      thinking_depth,
      created_at
    )
  }

  /**
   * Returns one message's parts sorted by position ascending. Gaps in position values do not
   * affect the result; only their order matters.
   */
  public fun <T : Any> partsOf(message_id: String, mapper: (
    message_id: String,
    position: Long,
    kind: String,
    payload: String
  ) -> T): Query<T> = PartsOfQuery(message_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!
    )
  }

  public fun partsOf(message_id: String): Query<Message_part> = partsOf(message_id) {
      message_id_, position, kind, payload ->
    Message_part(
      message_id_,
      position,
      kind,
      payload
    )
  }

  /**
   * Returns the parts of every message in a conversation in one pass by joining message_part to
   * message. Rows are ordered by the owning message's created_at, then by position. Each row
   * carries message_id, so code grouping parts by message should key on that. It listens on both
   * joined tables, so inserting a message or a part re-runs it.
   */
  public fun <T : Any> partsOfConversation(conversation_id: String, mapper: (
    message_id: String,
    position: Long,
    kind: String,
    payload: String
  ) -> T): Query<T> = PartsOfConversationQuery(conversation_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!
    )
  }

  public fun partsOfConversation(conversation_id: String): Query<Message_part> =
      partsOfConversation(conversation_id) { message_id, position, kind, payload ->
    Message_part(
      message_id,
      position,
      kind,
      payload
    )
  }

  /**
   * 文本片段含某关键词的会话 id——会话搜索只搜文本片段，不碰图片/音频路径等元数据。
   */
  public fun searchConversationIds(`value`: String): Query<String> = SearchConversationIdsQuery(value)
      { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Reads a message's attachments. Only duration_ms may be null; the other five columns are
   * asserted with !!. No ORDER BY is given.
   */
  public fun <T : Any> attachmentsOf(message_id: String, mapper: (
    id: String,
    message_id: String,
    kind: String,
    mime: String,
    file_path: String,
    duration_ms: Long?
  ) -> T): Query<T> = AttachmentsOfQuery(message_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)
    )
  }

  public fun attachmentsOf(message_id: String): Query<Attachment> = attachmentsOf(message_id) { id,
      message_id_, kind, mime, file_path, duration_ms ->
    Attachment(
      id,
      message_id_,
      kind,
      mime,
      file_path,
      duration_ms
    )
  }

  /**
   * Collects the attachments of all messages in a conversation through an inner join on message.
   * An attachment whose message_id matches no message row is left out.
   */
  public fun <T : Any> attachmentsOfConversation(conversation_id: String, mapper: (
    id: String,
    message_id: String,
    kind: String,
    mime: String,
    file_path: String,
    duration_ms: Long?
  ) -> T): Query<T> = AttachmentsOfConversationQuery(conversation_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)
    )
  }

  public fun attachmentsOfConversation(conversation_id: String): Query<Attachment> =
      attachmentsOfConversation(conversation_id) { id, message_id, kind, mime, file_path, duration_ms
      ->
    Attachment(
      id,
      message_id,
      kind,
      mime,
      file_path,
      duration_ms
    )
  }

  /**
   * Reads every attachment row with no filter or order, so the result grows with the table.
   */
  public fun <T : Any> allAttachments(mapper: (
    id: String,
    message_id: String,
    kind: String,
    mime: String,
    file_path: String,
    duration_ms: Long?
  ) -> T): Query<T> = Query(-1245743795, arrayOf("attachment"), driver, "Chat.sq", "allAttachments",
      "SELECT attachment.id, attachment.message_id, attachment.kind, attachment.mime, attachment.file_path, attachment.duration_ms FROM attachment")
      { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)
    )
  }

  public fun allAttachments(): Query<Attachment> = allAttachments { id, message_id, kind, mime,
      file_path, duration_ms ->
    Attachment(
      id,
      message_id,
      kind,
      mime,
      file_path,
      duration_ms
    )
  }

  /**
   * Returns an attachment's frames ordered by time_ms ascending. A frame at 1500 ms precedes one
   * at 3000 ms regardless of insert order.
   */
  public fun <T : Any> framesOf(attachment_id: String, mapper: (
    attachment_id: String,
    time_ms: Long,
    file_path: String
  ) -> T): Query<T> = FramesOfQuery(attachment_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!
    )
  }

  public fun framesOf(attachment_id: String): Query<Frame> = framesOf(attachment_id) { attachment_id_,
      time_ms, file_path ->
    Frame(
      attachment_id_,
      time_ms,
      file_path
    )
  }

  /**
   * Reads all frame rows, unfiltered and unordered, and listens only on frame.
   */
  public fun <T : Any> allFrames(mapper: (
    attachment_id: String,
    time_ms: Long,
    file_path: String
  ) -> T): Query<T> = Query(-997159703, arrayOf("frame"), driver, "Chat.sq", "allFrames",
      "SELECT frame.attachment_id, frame.time_ms, frame.file_path FROM frame") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!
    )
  }

  public fun allFrames(): Query<Frame> = allFrames { attachment_id, time_ms, file_path ->
    Frame(
      attachment_id,
      time_ms,
      file_path
    )
  }

  /**
   * Reads one change record by id. before_json and undone_at may be null; version_after is
   * required and asserted with !!.
   */
  public fun <T : Any> changeById(id: String, mapper: (
    id: String,
    message_id: String,
    table_name: String,
    row_id: String,
    op: String,
    before_json: String?,
    version_after: Long,
    undone_at: Long?
  ) -> T): Query<T> = ChangeByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5),
      cursor.getLong(6)!!,
      cursor.getLong(7)
    )
  }

  public fun changeById(id: String): Query<Record_change> = changeById(id) { id_, message_id,
      table_name, row_id, op, before_json, version_after, undone_at ->
    Record_change(
      id_,
      message_id,
      table_name,
      row_id,
      op,
      before_json,
      version_after,
      undone_at
    )
  }

  /**
   * Lists a message's change records with no ORDER BY. Any ordering, for example by version_after,
   * has to be applied after reading.
   */
  public fun <T : Any> changesOf(message_id: String, mapper: (
    id: String,
    message_id: String,
    table_name: String,
    row_id: String,
    op: String,
    before_json: String?,
    version_after: Long,
    undone_at: Long?
  ) -> T): Query<T> = ChangesOfQuery(message_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5),
      cursor.getLong(6)!!,
      cursor.getLong(7)
    )
  }

  public fun changesOf(message_id: String): Query<Record_change> = changesOf(message_id) { id,
      message_id_, table_name, row_id, op, before_json, version_after, undone_at ->
    Record_change(
      id,
      message_id_,
      table_name,
      row_id,
      op,
      before_json,
      version_after,
      undone_at
    )
  }

  /**
   * Reads the whole record_change table, unfiltered and unordered.
   */
  public fun <T : Any> allChanges(mapper: (
    id: String,
    message_id: String,
    table_name: String,
    row_id: String,
    op: String,
    before_json: String?,
    version_after: Long,
    undone_at: Long?
  ) -> T): Query<T> = Query(499016416, arrayOf("record_change"), driver, "Chat.sq", "allChanges",
      "SELECT record_change.id, record_change.message_id, record_change.table_name, record_change.row_id, record_change.op, record_change.before_json, record_change.version_after, record_change.undone_at FROM record_change")
      { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5),
      cursor.getLong(6)!!,
      cursor.getLong(7)
    )
  }

  public fun allChanges(): Query<Record_change> = allChanges { id, message_id, table_name, row_id, op,
      before_json, version_after, undone_at ->
    Record_change(
      id,
      message_id,
      table_name,
      row_id,
      op,
      before_json,
      version_after,
      undone_at
    )
  }

  /**
   * Inserts a conversation or, through OR REPLACE, overwrites one. On a unique or primary key
   * conflict SQLite deletes the existing row and inserts this one. A replace therefore also resets
   * summary and summary_until to whatever is passed, including null.
   */
  public suspend fun insertConversation(
    id: String?,
    title: String?,
    model_ref: String?,
    created_at: Long,
    last_active_at: Long,
    summary: String?,
    summary_until: Long?,
  ): Long {
    // Returns the row count the driver reports once await completes. await suspends only for
    // drivers that run statements asynchronously.
    val result = driver.execute(-664956710,
        """INSERT OR REPLACE INTO conversation (id, title, model_ref, created_at, last_active_at, summary, summary_until) VALUES (?, ?, ?, ?, ?, ?, ?)""",
        7) {
          // Binder indexes are zero-based and follow the order of the placeholders in the SQL. A
          // null String or Long binds SQL NULL.
          bindString(0, id)
          bindString(1, title)
          bindString(2, model_ref)
          bindLong(3, created_at)
          bindLong(4, last_active_at)
          bindString(5, summary)
          bindLong(6, summary_until)
        }.await()
    // Notifies conversation listeners after the statement completes, so the conversation queries
    // re-run. The number passed here matches the one given to execute.
    notifyQueries(-664956710) { emit ->
      emit("conversation")
    }
    return result
  }

  /**
   * Updates the title of the conversation with this id. With a null id the condition id = NULL is
   * never true in SQL, so no row changes and the result is 0. An unknown id also gives 0.
   */
  public suspend fun renameConversation(title: String?, id: String?): Long {
    val result = driver.execute(-1187224097, """UPDATE conversation SET title = ? WHERE id = ?""",
        2) {
          bindString(0, title)
          bindString(1, id)
        }.await()
    notifyQueries(-1187224097) { emit ->
      emit("conversation")
    }
    return result
  }

  /**
   * Sets only last_active_at, the first sort key of allConversations. For example, touching a
   * conversation with 2000 when the others are at most 1500 puts it first in that list.
   */
  public suspend fun touchConversation(last_active_at: Long, id: String?): Long {
    val result = driver.execute(-1927747932,
        """UPDATE conversation SET last_active_at = ? WHERE id = ?""", 2) {
          bindLong(0, last_active_at)
          bindString(1, id)
        }.await()
    notifyQueries(-1927747932) { emit ->
      emit("conversation")
    }
    return result
  }

  /**
   * Changes the conversation's model_ref. Null is allowed and stores NULL, which the read mappers
   * pass through without assertion.
   */
  public suspend fun setConversationModel(model_ref: String?, id: String?): Long {
    val result = driver.execute(-2041954398,
        """UPDATE conversation SET model_ref = ? WHERE id = ?""", 2) {
          bindString(0, model_ref)
          bindString(1, id)
        }.await()
    notifyQueries(-2041954398) { emit ->
      emit("conversation")
    }
    return result
  }

  /**
   * Writes summary and summary_until in one statement, so the two change together. Passing null
   * for both clears them at once.
   */
  public suspend fun setSummary(
    summary: String?,
    summary_until: Long?,
    id: String?,
  ): Long {
    val result = driver.execute(-514983454,
        """UPDATE conversation SET summary = ?, summary_until = ? WHERE id = ?""", 3) {
          bindString(0, summary)
          bindLong(1, summary_until)
          bindString(2, id)
        }.await()
    notifyQueries(-514983454) { emit ->
      emit("conversation")
    }
    return result
  }

  /**
   * Deletes one conversation and notifies message listeners as well as conversation listeners, so
   * queries over messages re-run after the delete. deleteMessagesOf is the statement that removes
   * message rows by conversation.
   */
  public suspend fun deleteConversation(id: String?): Long {
    val result = driver.execute(-895715124, """DELETE FROM conversation WHERE id = ?""", 1) {
          bindString(0, id)
        }.await()
    notifyQueries(-895715124) { emit ->
      emit("conversation")
      emit("message")
    }
    return result
  }

  /**
   * Inserts or, through OR REPLACE, overwrites a message. status is free text here;
   * setMessageStatus later changes it and messagesByStatus looks it up by exact match.
   */
  public suspend fun insertMessage(
    id: String?,
    conversation_id: String?,
    role: String?,
    status: String?,
    model_id: String?,
    thinking_depth: String?,
    created_at: Long,
  ): Long {
    val result = driver.execute(33796432,
        """INSERT OR REPLACE INTO message (id, conversation_id, role, status, model_id, thinking_depth, created_at) VALUES (?, ?, ?, ?, ?, ?, ?)""",
        7) {
          bindString(0, id)
          bindString(1, conversation_id)
          bindString(2, role)
          bindString(3, status)
          bindString(4, model_id)
          bindString(5, thinking_depth)
          bindLong(6, created_at)
        }.await()
    notifyQueries(33796432) { emit ->
      emit("message")
    }
    return result
  }

  /**
   * Changes one message's status. It returns 0 when no message has the id, which tells an unknown
   * id apart from a completed update.
   */
  public suspend fun setMessageStatus(status: String?, id: String?): Long {
    val result = driver.execute(-1226764267, """UPDATE message SET status = ? WHERE id = ?""", 2) {
          bindString(0, status)
          bindString(1, id)
        }.await()
    notifyQueries(-1226764267) { emit ->
      emit("message")
    }
    return result
  }

  /**
   * Deletes one message and notifies attachment, message and message_part listeners. Queries on
   * those three tables re-run, including the conversation-wide joined ones.
   */
  public suspend fun deleteMessage(id: String?): Long {
    val result = driver.execute(340531742, """DELETE FROM message WHERE id = ?""", 1) {
          bindString(0, id)
        }.await()
    notifyQueries(340531742) { emit ->
      emit("attachment")
      emit("message")
      emit("message_part")
    }
    return result
  }

  /**
   * Deletes all messages of a conversation in one statement and returns how many were removed: 12
   * for a conversation holding 12 messages, 0 if it has none.
   */
  public suspend fun deleteMessagesOf(conversation_id: String?): Long {
    val result = driver.execute(68485836, """DELETE FROM message WHERE conversation_id = ?""", 1) {
          bindString(0, conversation_id)
        }.await()
    notifyQueries(68485836) { emit ->
      emit("attachment")
      emit("message")
      emit("message_part")
    }
    return result
  }

  /**
   * Adds one part with a plain INSERT. Unlike the conversation, message, attachment and change
   * inserts there is no OR REPLACE, so a row that breaks a constraint fails the statement instead
   * of overwriting. Clearing a message's parts with deletePartsOf before writing them again avoids
   * such conflicts.
   */
  public suspend fun insertPart(
    message_id: String?,
    position: Long,
    kind: String?,
    payload: String?,
  ): Long {
    val result = driver.execute(-664969398,
        """INSERT INTO message_part (message_id, position, kind, payload) VALUES (?, ?, ?, ?)""",
        4) {
          bindString(0, message_id)
          bindLong(1, position)
          bindString(2, kind)
          bindString(3, payload)
        }.await()
    notifyQueries(-664969398) { emit ->
      emit("message_part")
    }
    return result
  }

  /**
   * Removes every part of a message and notifies only message_part listeners.
   */
  public suspend fun deletePartsOf(message_id: String?): Long {
    val result = driver.execute(-1407318290, """DELETE FROM message_part WHERE message_id = ?""", 1)
        {
          bindString(0, message_id)
        }.await()
    notifyQueries(-1407318290) { emit ->
      emit("message_part")
    }
    return result
  }

  /**
   * Inserts or overwrites an attachment. duration_ms is nullable and binds NULL when absent.
   */
  public suspend fun insertAttachment(
    id: String?,
    message_id: String?,
    kind: String?,
    mime: String?,
    file_path: String?,
    duration_ms: Long?,
  ): Long {
    val result = driver.execute(1534474042,
        """INSERT OR REPLACE INTO attachment (id, message_id, kind, mime, file_path, duration_ms) VALUES (?, ?, ?, ?, ?, ?)""",
        6) {
          bindString(0, id)
          bindString(1, message_id)
          bindString(2, kind)
          bindString(3, mime)
          bindString(4, file_path)
          bindLong(5, duration_ms)
        }.await()
    notifyQueries(1534474042) { emit ->
      emit("attachment")
    }
    return result
  }

  /**
   * Deletes a message's attachments and also notifies frame listeners, so frame queries re-run
   * along with attachment ones.
   */
  public suspend fun deleteAttachmentsOf(message_id: String?): Long {
    val result = driver.execute(-679176578, """DELETE FROM attachment WHERE message_id = ?""", 1) {
          bindString(0, message_id)
        }.await()
    notifyQueries(-679176578) { emit ->
      emit("attachment")
      emit("frame")
    }
    return result
  }

  /**
   * Adds one frame with a plain INSERT, so a constraint conflict fails the statement instead of
   * replacing a row. deleteFramesOf can clear an attachment's frames before a rewrite.
   */
  public suspend fun insertFrame(
    attachment_id: String?,
    time_ms: Long,
    file_path: String?,
  ): Long {
    val result = driver.execute(852039926,
        """INSERT INTO frame (attachment_id, time_ms, file_path) VALUES (?, ?, ?)""", 3) {
          bindString(0, attachment_id)
          bindLong(1, time_ms)
          bindString(2, file_path)
        }.await()
    notifyQueries(852039926) { emit ->
      emit("frame")
    }
    return result
  }

  /**
   * Removes all frames of one attachment and returns the count removed.
   */
  public suspend fun deleteFramesOf(attachment_id: String?): Long {
    val result = driver.execute(783689190, """DELETE FROM frame WHERE attachment_id = ?""", 1) {
          bindString(0, attachment_id)
        }.await()
    notifyQueries(783689190) { emit ->
      emit("frame")
    }
    return result
  }

  /**
   * Records one change with INSERT OR REPLACE, so writing an existing change id overwrites that
   * record. undone_at can be bound here directly or set later through markUndone.
   */
  public suspend fun insertChange(
    id: String?,
    message_id: String?,
    table_name: String?,
    row_id: String?,
    op: String?,
    before_json: String?,
    version_after: Long,
    undone_at: Long?,
  ): Long {
    val result = driver.execute(548312391,
        """INSERT OR REPLACE INTO record_change (id, message_id, table_name, row_id, op, before_json, version_after, undone_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?)""",
        8) {
          bindString(0, id)
          bindString(1, message_id)
          bindString(2, table_name)
          bindString(3, row_id)
          bindString(4, op)
          bindString(5, before_json)
          bindLong(6, version_after)
          bindLong(7, undone_at)
        }.await()
    notifyQueries(548312391) { emit ->
      emit("record_change")
    }
    return result
  }

  /**
   * Stamps undone_at on one change. Passing null sets the column back to NULL, which changeById
   * and changesOf return as a null undone_at.
   */
  public suspend fun markUndone(undone_at: Long?, id: String?): Long {
    val result = driver.execute(-976884794,
        """UPDATE record_change SET undone_at = ? WHERE id = ?""", 2) {
          bindLong(0, undone_at)
          bindString(1, id)
        }.await()
    notifyQueries(-976884794) { emit ->
      emit("record_change")
    }
    return result
  }

  /**
   * Deletes all change records for a message and notifies record_change listeners.
   */
  public suspend fun deleteChangesOf(message_id: String?): Long {
    val result = driver.execute(-566183855,
        """DELETE FROM record_change WHERE message_id = ?""", 1) {
          bindString(0, message_id)
        }.await()
    notifyQueries(-566183855) { emit ->
      emit("record_change")
    }
    return result
  }

  /**
   * Query for one conversation by id. It stores the id, registers listeners only on conversation,
   * and binds the id each time execute runs, so a re-run after a notification reads current rows.
   * toString gives a label for diagnostics.
   */
  private inner class ConversationByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    public override fun addListener(listener: Listener) {
      driver.addListener("conversation", listener = listener)
    }

    public override fun removeListener(listener: Listener) {
      driver.removeListener("conversation", listener = listener)
    }

    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1129888397,
        """SELECT conversation.id, conversation.title, conversation.model_ref, conversation.created_at, conversation.last_active_at, conversation.summary, conversation.summary_until FROM conversation WHERE id = ?""",
        mapper, 1) {
      bindString(0, id)
    }

    public override fun toString(): String = "Chat.sq:conversationById"
  }

  /**
   * Message lookup by id. It listens on message only, so part or attachment writes alone do not
   * re-run it.
   */
  private inner class MessageByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    public override fun addListener(listener: Listener) {
      driver.addListener("message", listener = listener)
    }

    public override fun removeListener(listener: Listener) {
      driver.removeListener("message", listener = listener)
    }

    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(104713019,
        """SELECT message.id, message.conversation_id, message.role, message.status, message.model_id, message.thinking_depth, message.created_at FROM message WHERE id = ?""",
        mapper, 1) {
      bindString(0, id)
    }

    public override fun toString(): String = "Chat.sq:messageById"
  }

  /**
   * Holds the conversation id for messagesOf and listens on message. Listeners are per table
   * rather than per row, so a message write in any conversation re-runs it.
   */
  private inner class MessagesOfQuery<out T : Any>(
    public val conversation_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    public override fun addListener(listener: Listener) {
      driver.addListener("message", listener = listener)
    }

    public override fun removeListener(listener: Listener) {
      driver.removeListener("message", listener = listener)
    }

    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(973254977,
        """SELECT message.id, message.conversation_id, message.role, message.status, message.model_id, message.thinking_depth, message.created_at FROM message WHERE conversation_id = ? ORDER BY created_at, rowid""",
        mapper, 1) {
      bindString(0, conversation_id)
    }

    public override fun toString(): String = "Chat.sq:messagesOf"
  }

  /**
   * Status query that binds the status string on each run. It listens on message, so
   * setMessageStatus re-runs it.
   */
  private inner class MessagesByStatusQuery<out T : Any>(
    public val status: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    public override fun addListener(listener: Listener) {
      driver.addListener("message", listener = listener)
    }

    public override fun removeListener(listener: Listener) {
      driver.removeListener("message", listener = listener)
    }

    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(147379987,
        """SELECT message.id, message.conversation_id, message.role, message.status, message.model_id, message.thinking_depth, message.created_at FROM message WHERE status = ?""",
        mapper, 1) {
      bindString(0, status)
    }

    public override fun toString(): String = "Chat.sq:messagesByStatus"
  }

  /**
   * Parts of one message, listening on message_part only. Deleting a message re-runs it because
   * deleteMessage also emits message_part.
   */
  private inner class PartsOfQuery<out T : Any>(
    public val message_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    public override fun addListener(listener: Listener) {
      driver.addListener("message_part", listener = listener)
    }

    public override fun removeListener(listener: Listener) {
      driver.removeListener("message_part", listener = listener)
    }

    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-860162919,
        """SELECT message_part.message_id, message_part.position, message_part.kind, message_part.payload FROM message_part WHERE message_id = ? ORDER BY position""",
        mapper, 1) {
      bindString(0, message_id)
    }

    public override fun toString(): String = "Chat.sq:partsOf"
  }

  /**
   * Joined parts query that registers one listener on both message_part and message.
   * removeListener must name the same two tables so the listener is fully detached.
   */
  private inner class PartsOfConversationQuery<out T : Any>(
    public val conversation_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    public override fun addListener(listener: Listener) {
      driver.addListener("message_part", "message", listener = listener)
    }

    public override fun removeListener(listener: Listener) {
      driver.removeListener("message_part", "message", listener = listener)
    }

    /**
     * The join on m.id = p.message_id drops parts whose message row is absent, and binds the
     * conversation id each run.
     */
    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(707069884,
        """SELECT p.message_id, p.position, p.kind, p.payload FROM message_part p JOIN message m ON m.id = p.message_id WHERE m.conversation_id = ? ORDER BY m.created_at, p.position""",
        mapper, 1) {
      bindString(0, conversation_id)
    }

    public override fun toString(): String = "Chat.sq:partsOfConversation"
  }

  /**
   * Search query registered on message and message_part but not on conversation, so renaming or
   * touching a conversation does not re-run it.
   */
  private inner class SearchConversationIdsQuery<out T : Any>(
    public val `value`: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    public override fun addListener(listener: Listener) {
      driver.addListener("message", "message_part", listener = listener)
    }

    public override fun removeListener(listener: Listener) {
      driver.removeListener("message", "message_part", listener = listener)
    }

    /**
     * The bound value is wrapped in % on both sides inside the SQL, so a search for cat matches a
     * text payload containing Concatenate, since SQLite LIKE ignores ASCII case by default. A % or
     * _ in the value acts as a LIKE wildcard. DISTINCT returns each conversation id once, however
     * many of its parts match.
     */
    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1112074415,
        """
        |SELECT DISTINCT m.conversation_id FROM message_part p JOIN message m ON m.id = p.message_id
        |WHERE p.kind = 'text' AND p.payload LIKE ('%' || ? || '%')
        """.trimMargin(), mapper, 1) {
      bindString(0, value)
    }

    public override fun toString(): String = "Chat.sq:searchConversationIds"
  }

  /**
   * Attachments of one message; it listens on attachment only.
   */
  private inner class AttachmentsOfQuery<out T : Any>(
    public val message_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    public override fun addListener(listener: Listener) {
      driver.addListener("attachment", listener = listener)
    }

    public override fun removeListener(listener: Listener) {
      driver.removeListener("attachment", listener = listener)
    }

    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1916446743,
        """SELECT attachment.id, attachment.message_id, attachment.kind, attachment.mime, attachment.file_path, attachment.duration_ms FROM attachment WHERE message_id = ?""",
        mapper, 1) {
      bindString(0, message_id)
    }

    public override fun toString(): String = "Chat.sq:attachmentsOf"
  }

  /**
   * Conversation-wide attachments, listening on attachment and message to match the two tables in
   * its join.
   */
  private inner class AttachmentsOfConversationQuery<out T : Any>(
    public val conversation_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    public override fun addListener(listener: Listener) {
      driver.addListener("attachment", "message", listener = listener)
    }

    public override fun removeListener(listener: Listener) {
      driver.removeListener("attachment", "message", listener = listener)
    }

    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-526060788,
        """SELECT a.id, a.message_id, a.kind, a.mime, a.file_path, a.duration_ms FROM attachment a JOIN message m ON m.id = a.message_id WHERE m.conversation_id = ?""",
        mapper, 1) {
      bindString(0, conversation_id)
    }

    public override fun toString(): String = "Chat.sq:attachmentsOfConversation"
  }

  /**
   * Frames of one attachment. insertFrame, deleteFramesOf and deleteAttachmentsOf all emit frame
   * and so re-run it.
   */
  private inner class FramesOfQuery<out T : Any>(
    public val attachment_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    public override fun addListener(listener: Listener) {
      driver.addListener("frame", listener = listener)
    }

    public override fun removeListener(listener: Listener) {
      driver.removeListener("frame", listener = listener)
    }

    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(565636507,
        """SELECT frame.attachment_id, frame.time_ms, frame.file_path FROM frame WHERE attachment_id = ? ORDER BY time_ms""",
        mapper, 1) {
      bindString(0, attachment_id)
    }

    public override fun toString(): String = "Chat.sq:framesOf"
  }

  /**
   * Change lookup by id on record_change. insertChange, markUndone and deleteChangesOf all re-run
   * it.
   */
  private inner class ChangeByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    public override fun addListener(listener: Listener) {
      driver.addListener("record_change", listener = listener)
    }

    public override fun removeListener(listener: Listener) {
      driver.removeListener("record_change", listener = listener)
    }

    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(531518624,
        """SELECT record_change.id, record_change.message_id, record_change.table_name, record_change.row_id, record_change.op, record_change.before_json, record_change.version_after, record_change.undone_at FROM record_change WHERE id = ?""",
        mapper, 1) {
      bindString(0, id)
    }

    public override fun toString(): String = "Chat.sq:changeById"
  }

  /**
   * Changes of one message. Like every single-table query here, it re-runs on any record_change
   * write, whichever message that write belongs to.
   */
  private inner class ChangesOfQuery<out T : Any>(
    public val message_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    public override fun addListener(listener: Listener) {
      driver.addListener("record_change", listener = listener)
    }

    public override fun removeListener(listener: Listener) {
      driver.removeListener("record_change", listener = listener)
    }

    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1264117564,
        """SELECT record_change.id, record_change.message_id, record_change.table_name, record_change.row_id, record_change.op, record_change.before_json, record_change.version_after, record_change.undone_at FROM record_change WHERE message_id = ?""",
        mapper, 1) {
      bindString(0, message_id)
    }

    public override fun toString(): String = "Chat.sq:changesOf"
  }
}
