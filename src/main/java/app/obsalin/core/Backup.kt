/*
 * Turns the app's stored records, settings and media into one JSON document, and restores them
 * from one. export gathers the conversations, then their messages, then each message's changes,
 * plus media encoded as base64, and encodes them all as a BackupData. inspect and import both call
 * parse first, so a bad document throws before anything is cleared. import clears all data, writes
 * the records inside one store.write block, writes the media, and then refreshes caches and
 * listeners.
 */
package app.obsalin.core

import kotlin.io.encoding.Base64
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Backup export / parse / import as one JSON document.
 *  Non-Builtin exercises are included, Builtin exercises are not.
 *  On import: clearAll() first. Providers whose kind needs a key are
 *  imported without one. */
class Backup(private val core: FitnessCore) {

    /**
     * Reads core.store on every access instead of keeping its own reference.
     */
    private val store: Store get() = core.store

    suspend fun export(): String {
        val conversations = store.conversations()
        val messages = conversations.flatMap { store.messages(it.id) }
        val changes = messages.flatMap { store.changesOf(it.id) }
        val files = core.media.list().associateWith {
            // A path whose read returns null is exported as an empty byte array, so import later
            // writes an empty file at that path.
            Base64.encode(core.media.read(it) ?: ByteArray(0))
        }
        // The exercise library: every non-Builtin record.
        val exercises = store.allExercises()
            .filterNot { it.source == ExerciseSource.Builtin }
            .mapNotNull { store.exercise(it.id) }
        // The builtin_pack_version setting is left out, and the remaining settings are put in key
        // order.
        val doc = BackupData(
            format = FORMAT,
            version = VERSION,
            exportedAt = core.now(),
            settings = (store.allSettings() - "builtin_pack_version")
                .entries
                .sortedBy { it.key }
                .associate { it.key to it.value },
            profile = store.profile(),
            weights = store.allWeights(),
            plans = store.allPlans(),
            exercises = exercises,
            trainings = store.allTrainings(),
            conversations = conversations,
            messages = messages,
            changes = changes,
            memories = store.memories(),
            presets = store.presets(),
            providers = store.providers(),
            job = store.currentJob(),
            files = files,
        )
        return coreJson.encodeToString(BackupData.serializer(), doc)
    }

    /** Rejects versions newer than VERSION; older ones go through migrate()
     *  before decoding. */
    fun parse(text: String): BackupData {
        // Syntax errors are turned into null, and a root that is not an object (such as an array)
        // fails the cast, so both cases throw backup_invalid.
        val root = try {
            coreJson.parseToJsonElement(text)
        } catch (e: Throwable) {
            null
        } as? JsonObject ?: throw CoreException("backup_invalid")
        val format = (root["format"] as? JsonPrimitive)?.content
        if (format != FORMAT) throw CoreException("backup_invalid")
        // A version of 1 or "1" gives content "1" and parses, while 1.5 or a missing field throws
        // backup_invalid.
        val version = (root["version"] as? JsonPrimitive)?.content?.toIntOrNull()
            ?: throw CoreException("backup_invalid")
        // With VERSION 1, a document at version 2 is refused as too new, and version 0 or 1 goes
        // on to migrate.
        if (version > VERSION) throw CoreException("backup_too_new")
        val migrated = migrate(root, version)
        return try {
            // Missing required fields or wrongly typed values surface here and are reported as
            // backup_invalid.
            coreJson.decodeFromJsonElement(BackupData.serializer(), migrated)
        } catch (e: Throwable) {
            throw CoreException("backup_invalid")
        }
    }

    /** Transforms older formats into VERSION; currently returns the JSON
     *  unchanged. */
    @Suppress("UNUSED_PARAMETER")
    private fun migrate(root: JsonObject, version: Int): JsonObject = root

    /**
     * Runs the full parse and decode, so it fails with the same errors as import, but it only
     * reports counts.
     */
    suspend fun inspect(text: String): BackupInfo {
        val data = parse(text)
        return BackupInfo(
            version = data.version,
            exportedAt = data.exportedAt,
            trainings = data.trainings.size,
            conversations = data.conversations.size,
            files = data.files.size,
        )
    }

    /** Wholesale replace: clearAll() first, then write all records through
     *  store.write; media files are written afterwards. */
    suspend fun import(text: String) {
        val data = parse(text)
        // Called only after parse has succeeded, so a document that cannot be read never clears
        // the existing data.
        core.clearAll()
        store.write {
            for ((k, v) in data.settings) store.putSetting(k, v)
            data.profile?.let { store.putProfile(it) }
            data.weights.forEach { store.putWeight(it) }
            data.exercises.forEach { store.putExercise(it) }
            data.plans.forEach { store.putPlan(it) }
            data.trainings.forEach { store.putTraining(it) }
            data.conversations.forEach { store.putConversation(it) }
            data.messages.forEach { store.putMessage(it) }
            data.changes.forEach { store.putChange(it) }
            data.memories.forEach { store.putMemory(it) }
            // Presets are replaced, not merged.
            store.driver.execute(null, "DELETE FROM preset_prompt", 0).await()
            data.presets.forEach { store.putPreset(it) }
            // Providers whose kind needs a key are stored with secretRef set to null, so the
            // backup never restores their secrets.
            data.providers.forEach { p -> store.putProvider(if (p.kind.needsKey) p.copy(secretRef = null) else p) }
            data.job?.let { store.putJob(it) }
            // Mark presets as already seeded.
            store.putSetting("presets_seeded", "true")
        }
        // Media files are written after the records.
        for ((path, b64) in data.files) {
            // Each file is decoded and written one at a time, after the records have been stored.
            core.media.write(path, Base64.decode(b64))
        }
        // Once all the data is replaced, the exercise cache is dropped, reminders are rebuilt, and
        // every topic is told that it changed.
        core.exercises.invalidate()
        core.refreshReminders()
        core.changed(*Topics.ALL.toTypedArray())
    }

    companion object {
        /**
         * parse accepts a document only if its format field equals this value exactly.
         */
        const val FORMAT = "fitness-agent-backup"
        const val VERSION = 1
    }
}
