/*
 * Reads and writes the memory, preset_prompt, provider, custom_model and generation_job tables
 * through one SqlDriver. Each read returns a Query that runs its SQL only when executed. While
 * that Query has listeners, it is told to re-run whenever a write touches its table. Each write
 * binds its arguments, waits for the driver, then calls notifyQueries with the names of the tables
 * it changed, which is what refreshes those listening queries. Reads come in pairs: one takes a
 * mapper for the raw columns, and the other builds the row class through that mapper.
 */
package app.obsalin.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.SuspendingTransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * As a SuspendingTransacterImpl, this class lets callers group several writes in a transaction,
 * and table notifications raised inside one are held until the transaction commits.
 */
class MiscQueries(
  driver: SqlDriver,
) : SuspendingTransacterImpl(driver) {
  /**
   * Looks up one memory by id through MemoryByIdQuery, so id is bound on every run and only the
   * memory table is watched. Columns are read by position in SELECT order, and the !! on each
   * means a NULL in any column throws when the row is mapped. An unknown id gives an empty result,
   * not an error.
   */
  public fun <T : Any> memoryById(id: String, mapper: (
    id: String,
    category: String,
    text: String,
    source: String,
    created_at: Long,
    updated_at: Long,
    version: Long,
  ) -> T): Query<T> = MemoryByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!
    )
  }

  /**
   * Default mapping into Memory; the lambda names its first parameter id_ so the id argument is
   * not shadowed.
   */
  public fun memoryById(id: String): Query<Memory> = memoryById(id) { id_, category, text, source,
      created_at, updated_at, version ->
    Memory(
      id_,
      category,
      text,
      source,
      created_at,
      updated_at,
      version
    )
  }

  /**
   * Lists all memories grouped by category and, inside a category, oldest created_at first. For
   * example, rows (b, 5), (a, 9), (a, 2) come back as (a, 2), (a, 9), (b, 5).
   */
  public fun <T : Any> allMemories(mapper: (
    id: String,
    category: String,
    text: String,
    source: String,
    created_at: Long,
    updated_at: Long,
    version: Long,
  ) -> T): Query<T> = Query(-1657804594, arrayOf("memory"), driver, "Misc.sq", "allMemories", "SELECT memory.id, memory.category, memory.text, memory.source, memory.created_at, memory.updated_at, memory.version FROM memory ORDER BY category, created_at") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!
    )
  }

  /**
   * Same rows as the mapper form, each built into a Memory.
   */
  public fun allMemories(): Query<Memory> = allMemories { id, category, text, source, created_at,
      updated_at, version ->
    Memory(
      id,
      category,
      text,
      source,
      created_at,
      updated_at,
      version
    )
  }

  /**
   * Presets come back by ascending position, and the SQL sets no order among equal positions.
   * builtin_key is the only column read without !!, so it may be null while the others must not
   * be.
   */
  public fun <T : Any> allPresets(mapper: (
    id: String,
    text: String,
    position: Long,
    builtin_key: String?,
  ) -> T): Query<T> = Query(-1043941339, arrayOf("preset_prompt"), driver, "Misc.sq", "allPresets", "SELECT preset_prompt.id, preset_prompt.text, preset_prompt.position, preset_prompt.builtin_key FROM preset_prompt ORDER BY position") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)
    )
  }

  /**
   * Builds Preset_prompt rows, keeping a null builtin_key as null.
   */
  public fun allPresets(): Query<Preset_prompt> = allPresets { id, text, position, builtin_key ->
    Preset_prompt(
      id,
      text,
      position,
      builtin_key
    )
  }

  /**
   * Looks up one provider by id through ProviderByIdQuery. base_url, secret_ref and tested_at pass
   * through as null when empty in the row. The other five columns use !!, so a NULL there throws
   * during mapping.
   */
  public fun <T : Any> providerById(id: String, mapper: (
    id: String,
    kind: String,
    name: String,
    base_url: String?,
    model_id: String,
    secret_ref: String?,
    session_only: Long,
    tested_at: Long?,
  ) -> T): Query<T> = ProviderByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4)!!,
      cursor.getString(5),
      cursor.getLong(6)!!,
      cursor.getLong(7)
    )
  }

  /**
   * Default mapping into Provider; id_ keeps the id argument from being shadowed.
   */
  public fun providerById(id: String): Query<Provider> = providerById(id) { id_, kind, name,
      base_url, model_id, secret_ref, session_only, tested_at ->
    Provider(
      id_,
      kind,
      name,
      base_url,
      model_id,
      secret_ref,
      session_only,
      tested_at
    )
  }

  /**
   * Providers are listed by rowid, which follows insertion order. INSERT OR REPLACE removes a
   * conflicting row and inserts a new one, so re-saving an existing provider can give it a new
   * rowid and move it later in this list.
   */
  public fun <T : Any> allProviders(mapper: (
    id: String,
    kind: String,
    name: String,
    base_url: String?,
    model_id: String,
    secret_ref: String?,
    session_only: Long,
    tested_at: Long?,
  ) -> T): Query<T> = Query(-2126049517, arrayOf("provider"), driver, "Misc.sq", "allProviders", "SELECT provider.id, provider.kind, provider.name, provider.base_url, provider.model_id, provider.secret_ref, provider.session_only, provider.tested_at FROM provider ORDER BY rowid") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4)!!,
      cursor.getString(5),
      cursor.getLong(6)!!,
      cursor.getLong(7)
    )
  }

  public fun allProviders(): Query<Provider> = allProviders { id, kind, name, base_url, model_id,
      secret_ref, session_only, tested_at ->
    Provider(
      id,
      kind,
      name,
      base_url,
      model_id,
      secret_ref,
      session_only,
      tested_at
    )
  }

  /**
   * Lists the custom models whose provider_id equals the argument. The listener covers all of
   * custom_model, so a write for any provider re-runs this query.
   */
  public fun <T : Any> customModelsOf(provider_id: String, mapper: (
    id: String,
    provider_id: String,
    model_id: String,
    supports_image: Long,
    supports_thinking: Long,
  ) -> T): Query<T> = CustomModelsOfQuery(provider_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!
    )
  }

  /**
   * provider_id_ is renamed in the lambda so the argument of the same name stays visible.
   */
  public fun customModelsOf(provider_id: String): Query<Custom_model> = customModelsOf(provider_id)
      { id, provider_id_, model_id, supports_image, supports_thinking ->
    Custom_model(
      id,
      provider_id_,
      model_id,
      supports_image,
      supports_thinking
    )
  }

  /**
   * Reads every custom model of every provider with no ORDER BY, so callers cannot rely on row
   * order.
   */
  public fun <T : Any> allCustomModels(mapper: (
    id: String,
    provider_id: String,
    model_id: String,
    supports_image: Long,
    supports_thinking: Long,
  ) -> T): Query<T> = Query(1370755370, arrayOf("custom_model"), driver, "Misc.sq", "allCustomModels", "SELECT custom_model.id, custom_model.provider_id, custom_model.model_id, custom_model.supports_image, custom_model.supports_thinking FROM custom_model") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!
    )
  }

  public fun allCustomModels(): Query<Custom_model> = allCustomModels { id, provider_id, model_id,
      supports_image, supports_thinking ->
    Custom_model(
      id,
      provider_id,
      model_id,
      supports_image,
      supports_thinking
    )
  }

  /**
   * Picks the single newest job: highest created_at, and among equal created_at values the
   * greatest id. For jobs (a, 100), (b, 100) and (c, 90) it returns b. An empty generation_job
   * table yields no row.
   */
  public fun <T : Any> currentJob(mapper: (
    id: String,
    status: String,
    attempts: Long,
    error: String?,
    goal: String,
    plan_id: String?,
    conversation_id: String?,
    created_at: Long,
    updated_at: Long,
  ) -> T): Query<T> = Query(1089228566, arrayOf("generation_job"), driver, "Misc.sq", "currentJob", "SELECT generation_job.id, generation_job.status, generation_job.attempts, generation_job.error, generation_job.goal, generation_job.plan_id, generation_job.conversation_id, generation_job.created_at, generation_job.updated_at FROM generation_job ORDER BY created_at DESC, id DESC LIMIT 1") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3),
      cursor.getString(4)!!,
      cursor.getString(5),
      cursor.getString(6),
      cursor.getLong(7)!!,
      cursor.getLong(8)!!
    )
  }

  /**
   * Default mapping into Generation_job; error, plan_id and conversation_id may be null.
   */
  public fun currentJob(): Query<Generation_job> = currentJob { id, status, attempts, error, goal,
      plan_id, conversation_id, created_at, updated_at ->
    Generation_job(
      id,
      status,
      attempts,
      error,
      goal,
      plan_id,
      conversation_id,
      created_at,
      updated_at
    )
  }

  /**
   * Returns every job in no guaranteed order. It watches the same table as currentJob, so both
   * re-run after insertJob.
   */
  public fun <T : Any> allJobs(mapper: (
    id: String,
    status: String,
    attempts: Long,
    error: String?,
    goal: String,
    plan_id: String?,
    conversation_id: String?,
    created_at: Long,
    updated_at: Long,
  ) -> T): Query<T> = Query(1819640645, arrayOf("generation_job"), driver, "Misc.sq", "allJobs", "SELECT generation_job.id, generation_job.status, generation_job.attempts, generation_job.error, generation_job.goal, generation_job.plan_id, generation_job.conversation_id, generation_job.created_at, generation_job.updated_at FROM generation_job") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3),
      cursor.getString(4)!!,
      cursor.getString(5),
      cursor.getString(6),
      cursor.getLong(7)!!,
      cursor.getLong(8)!!
    )
  }

  public fun allJobs(): Query<Generation_job> = allJobs { id, status, attempts, error, goal,
      plan_id, conversation_id, created_at, updated_at ->
    Generation_job(
      id,
      status,
      attempts,
      error,
      goal,
      plan_id,
      conversation_id,
      created_at,
      updated_at
    )
  }

  /**
   * Upserts a memory: a row that conflicts on a unique key is removed and the new values inserted.
   * All seven columns, created_at included, therefore come from the arguments.
   */
  public suspend fun insertMemory(
    id: String,
    category: String,
    text: String,
    source: String,
    created_at: Long,
    updated_at: Long,
    version: Long,
  ): Long {
    val result = driver.execute(-2104416212, """
        |INSERT OR REPLACE INTO memory (id, category, text, source, created_at, updated_at, version) VALUES (?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 7) {
          // Bind positions are zero-based and must follow the order of the placeholders in the
          // column list.
          bindString(0, id)
          bindString(1, category)
          bindString(2, text)
          bindString(3, source)
          bindLong(4, created_at)
          bindLong(5, updated_at)
          bindLong(6, version)
        }.await()
    // Notifying only after await means listeners re-read once the row is written. The same
    // identifier as the statement is passed here.
    notifyQueries(-2104416212) { emit ->
      emit("memory")
    }
    // Returns the affected-row count the driver reports for the statement.
    return result
  }

  public suspend fun deleteMemory(id: String): Long {
    // Deleting an unknown id changes nothing and reports 0, yet memory listeners are still
    // notified.
    val result = driver.execute(676425118, """DELETE FROM memory WHERE id = ?""", 1) {
          bindString(0, id)
        }.await()
    notifyQueries(676425118) { emit ->
      emit("memory")
    }
    return result
  }

  public suspend fun insertPreset(
    id: String,
    text: String,
    position: Long,
    builtin_key: String?,
  ): Long {
    // Follows the same upsert rule as insertMemory. Replacing a preset can change its position and
    // so where allPresets lists it.
    val result = driver.execute(-2006757878, """
        |INSERT OR REPLACE INTO preset_prompt (id, text, position, builtin_key) VALUES (?, ?, ?, ?)
        """.trimMargin(), 4) {
          bindString(0, id)
          bindString(1, text)
          bindLong(2, position)
          // A null builtin_key is bound as SQL NULL.
          bindString(3, builtin_key)
        }.await()
    notifyQueries(-2006757878) { emit ->
      emit("preset_prompt")
    }
    return result
  }

  public suspend fun deletePreset(id: String): Long {
    // Removes one preset and leaves the other positions untouched, so gaps can appear in the
    // numbering.
    val result = driver.execute(774083452, """DELETE FROM preset_prompt WHERE id = ?""", 1) {
          bindString(0, id)
        }.await()
    notifyQueries(774083452) { emit ->
      emit("preset_prompt")
    }
    return result
  }

  public suspend fun insertProvider(
    id: String,
    kind: String,
    name: String,
    base_url: String?,
    model_id: String,
    secret_ref: String?,
    session_only: Long,
    tested_at: Long?,
  ): Long {
    // Upserts a provider, storing a null base_url, secret_ref or tested_at as NULL. session_only
    // is stored as an integer.
    val result = driver.execute(235164252, """
        |INSERT OR REPLACE INTO provider (id, kind, name, base_url, model_id, secret_ref, session_only, tested_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 8) {
          bindString(0, id)
          bindString(1, kind)
          bindString(2, name)
          bindString(3, base_url)
          bindString(4, model_id)
          bindString(5, secret_ref)
          bindLong(6, session_only)
          // A null tested_at is bound as NULL through bindLong.
          bindLong(7, tested_at)
        }.await()
    notifyQueries(235164252) { emit ->
      emit("provider")
    }
    return result
  }

  public suspend fun deleteProvider(id: String): Long {
    // This statement targets only provider rows matching id.
    val result = driver.execute(1154024270, """DELETE FROM provider WHERE id = ?""", 1) {
          bindString(0, id)
        }.await()
    // Custom models belong to a provider, so their queries are refreshed as well.
    notifyQueries(1154024270) { emit ->
      emit("custom_model")
      emit("provider")
    }
    return result
  }

  public suspend fun insertCustomModel(
    id: String,
    provider_id: String,
    model_id: String,
    supports_image: Long,
    supports_thinking: Long,
  ): Long {
    // Upserts one model row for a provider, with supports_image and supports_thinking stored as
    // integers.
    val result = driver.execute(1122620909, """
        |INSERT OR REPLACE INTO custom_model (id, provider_id, model_id, supports_image, supports_thinking) VALUES (?, ?, ?, ?, ?)
        """.trimMargin(), 5) {
          bindString(0, id)
          bindString(1, provider_id)
          bindString(2, model_id)
          bindLong(3, supports_image)
          bindLong(4, supports_thinking)
        }.await()
    notifyQueries(1122620909) { emit ->
      emit("custom_model")
    }
    return result
  }

  public suspend fun deleteCustomModelsOf(provider_id: String): Long {
    // Removes all models of one provider at once. The result counts the removed rows, 0 when the
    // provider had none.
    val result = driver.execute(668742671, """DELETE FROM custom_model WHERE provider_id = ?""", 1)
        {
          bindString(0, provider_id)
        }.await()
    notifyQueries(668742671) { emit ->
      emit("custom_model")
    }
    return result
  }

  public suspend fun insertJob(
    id: String,
    status: String,
    attempts: Long,
    error: String?,
    goal: String,
    plan_id: String?,
    conversation_id: String?,
    created_at: Long,
    updated_at: Long,
  ): Long {
    // Upserts a job with every column rewritten. A caller changing only status or attempts must
    // still pass the existing values, such as the original created_at, or currentJob's ordering
    // changes.
    val result = driver.execute(932706418, """
        |INSERT OR REPLACE INTO generation_job (id, status, attempts, error, goal, plan_id, conversation_id, created_at, updated_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 9) {
          bindString(0, id)
          bindString(1, status)
          bindLong(2, attempts)
          bindString(3, error)
          bindString(4, goal)
          bindString(5, plan_id)
          bindString(6, conversation_id)
          bindLong(7, created_at)
          bindLong(8, updated_at)
        }.await()
    // currentJob and allJobs both watch generation_job, so each insert or replace re-runs them.
    notifyQueries(932706418) { emit ->
      emit("generation_job")
    }
    return result
  }

  /**
   * Keeps provider_id fixed for the life of this Query. Listing another provider's models needs a
   * new query from customModelsOf.
   */
  private inner class CustomModelsOfQuery<out T : Any>(
    public val provider_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registers on the whole custom_model table, matching the name that writes pass to
     * notifyQueries.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("custom_model", listener = listener)
    }

    /**
     * Must use the same table name as addListener, or the listener stays registered with the
     * driver.
     */
    override fun removeListener(listener: Listener) {
      driver.removeListener("custom_model", listener = listener)
    }

    /**
     * Runs whenever results are needed, binding provider_id afresh each time. The driver hands the
     * cursor to the mapper passed in.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(755523332, """SELECT custom_model.id, custom_model.provider_id, custom_model.model_id, custom_model.supports_image, custom_model.supports_thinking FROM custom_model WHERE provider_id = ?""",
        mapper, 1) {
      bindString(0, provider_id)
    }

    /**
     * Gives a readable label for this query when it is printed, such as in logs.
     */
    override fun toString(): String = "Misc.sq:customModelsOf"
  }

  /**
   * Works like CustomModelsOfQuery but is keyed by one memory id and watches the memory table.
   */
  private inner class MemoryByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("memory", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("memory", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-132174843, """SELECT memory.id, memory.category, memory.text, memory.source, memory.created_at, memory.updated_at, memory.version FROM memory WHERE id = ?""",
        mapper, 1) {
      // Binds the stored id to the single placeholder on each run.
      bindString(0, id)
    }

    override fun toString(): String = "Misc.sq:memoryById"
  }

  /**
   * Works the same way for one provider id, watching the provider table that insertProvider and
   * deleteProvider notify.
   */
  private inner class ProviderByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("provider", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("provider", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1202643061, """SELECT provider.id, provider.kind, provider.name, provider.base_url, provider.model_id, provider.secret_ref, provider.session_only, provider.tested_at FROM provider WHERE id = ?""",
        mapper, 1) {
      // Binds the stored provider id each time the query executes.
      bindString(0, id)
    }

    override fun toString(): String = "Misc.sq:providerById"
  }
}
