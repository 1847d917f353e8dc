package app.obsalin.core

import app.cash.sqldelight.async.coroutines.awaitAsList
import app.cash.sqldelight.async.coroutines.awaitAsOneOrNull
import app.cash.sqldelight.db.SqlDriver
import app.obsalin.db.FitnessDb

// Memory, preset and provider operations that read, write and delete rows through the
// database and convert them to the core model types.
class Store(driver: SqlDriver) {
    private val db = FitnessDb(driver)

    // ---- MEMORIES ----

    suspend fun memories(): List<Memory> = db.miscQueries.allMemories().awaitAsList().map { memory(it) }
    suspend fun memory(id: String): Memory? = db.miscQueries.memoryById(id).awaitAsOneOrNull()?.let { memory(it) }
    suspend fun putMemory(m: Memory) {
        // Category is stored by its wire string.
        db.miscQueries.insertMemory(m.id, m.category.wire, m.text, m.source, m.createdAt, m.updatedAt, m.version)
    }

    suspend fun deleteMemory(id: String) { db.miscQueries.deleteMemory(id) }

    // ---- PRESET_PROMPTS ----

    suspend fun presets(): List<PresetPrompt> = db.miscQueries.allPresets().awaitAsList().map {
        // Position is stored as a Long and narrowed to Int here.
        PresetPrompt(it.id, it.text, it.position.toInt(), it.builtin_key)
    }

    suspend fun putPreset(p: PresetPrompt) {
        db.miscQueries.insertPreset(p.id, p.text, p.position.toLong(), p.builtinKey)
    }

    suspend fun deletePreset(id: String) { db.miscQueries.deletePreset(id) }

    // ---- PROVIDERS ----

    // Image and thinking support come from the provider's first custom model, if any.
    private suspend fun provider(r: app.obsalin.db.Provider): Provider {
        // Only the first custom model is read; with none, image and thinking support are both
        // false.
        val c = db.miscQueries.customModelsOf(r.id).awaitAsList().firstOrNull()
        // A kind with no matching ProviderKind wire value throws CoreException("bad_value") rather
        // than loading. Any nonzero session_only counts as true, but the model flags count only
        // when exactly 1.
        return Provider(r.id, ProviderKind.values().firstOrNull { it.wire == r.kind } ?: throw CoreException("bad_value", r.kind), r.name, r.base_url, r.model_id, r.secret_ref, r.session_only != 0L, r.tested_at, c?.supports_image == 1L, c?.supports_thinking == 1L)
    }
    suspend fun providers(): List<Provider> = db.miscQueries.allProviders().awaitAsList().map { provider(it) }

}
