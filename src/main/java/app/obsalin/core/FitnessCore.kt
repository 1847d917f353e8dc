/*
 * Serves as the app's central core object, holding the injected store, environment, secrets,
 * media, notifier, LLM factory and coroutine scope, and building the feature objects that mostly
 * receive this core itself. Settings, profile, weight, memory and preset operations validate their
 * input, write through store.write, and then call changed with a topic name so listeners can
 * refresh. A failed require throws the CoreException built in its message lambda rather than
 * IllegalArgumentException. start must run before other calls, because it creates the store and
 * seeds presets ahead of chat and setup recovery.
 */
package app.obsalin.core

import kotlinx.coroutines.CoroutineScope

public class FitnessCore(
    public val store: Store,
    public val env: Env,
    public val secrets: SecretStore,
    public val media: MediaStore,
    public val notifier: Notifier,
    public val llm: LlmFactory,
    public val scope: CoroutineScope,
    public val systemLanguage: String = "en"
) {
    /**
     * Only in memory: it makes repeated open calls on this instance skip store.create. A new
     * instance starts at false again.
     */
    private var opened = false
    private val listeners = mutableListOf<(CoreEvent) -> Unit>()

    public fun listen(listener: (CoreEvent) -> Unit) { listeners += listener }
    /**
     * Iterates a snapshot copy, so a listener that calls listen while an event is being dispatched
     * does not break the loop.
     */
    public fun emit(event: CoreEvent) { listeners.toList().forEach { it(event) } }
    /**
     * Bundles all topic names into one event; for example, changed("a", "b") emits a single
     * Changed(["a", "b"]).
     */
    public fun changed(vararg topics: String) = emit(CoreEvent.Changed(topics.toList()))
    public fun now(): Long = env.nowMillis()
    /**
     * validateProfile reads the year from the first four characters of this string, so the date
     * text must start with the year.
     */
    public fun today(): String = Rules.localDate(now(), env.timeZone()).toString()

    /** Open the database once. Emits no events. */
    public suspend fun open() {
        if (opened) return
        store.create()
        opened = true
    }

    /**
     * These initialize in declaration order during construction, so a feature constructor that
     * read a later property of this core would find it not yet set.
     */
    public val exercises: Exercises = Exercises(store, env)
    public val plans: Plans = Plans(this)
    public val trainings: Trainings = Trainings(this)
    public val stats: Stats = Stats(this)
    public val models: Models = Models(this)
    public val changes: Changes = Changes(this)
    public val tools: Tools = Tools(this)
    public val chat: Chat = Chat(this)
    public val setup: Setup = Setup(this)
    public val backup: Backup = Backup(this)
    public val feedback: Feedback = Feedback(env)

    // ------------------ startup ------------------

    /** Opens the store, seeds presets, marks interrupted chats and resumes setup. */
    public suspend fun start() {
        // The order matters: the store must exist before seedPresets reads and writes settings,
        // and chat and setup run only after that.
        open()
        seedPresets()
        chat.markInterrupted()
        setup.resume()
    }

    // ------------------ settings / language ------------------

    public suspend fun settings(): Settings {
        // Reads every setting in one call, and a missing key falls back to a default.
        // memoryEnabled is on unless the stored text is exactly "false", while mediaNoticeSeen and
        // setupDone need exactly "true".
        val all = store.allSettings()
        return Settings(
            language = all["language"] ?: systemLanguage,
            weightUnit = all["weight_unit"] ?: WeightUnit.Kg.wire,
            heightUnit = all["height_unit"] ?: HeightUnit.Cm.wire,
            defaultModel = all["default_model"],
            memoryEnabled = all["memory_enabled"] != "false",
            reminder = all["reminder"]?.let { coreJson.decodeFromString(Reminder.serializer(), it) },
            mediaNoticeSeen = all["media_notice_seen"] == "true",
            setupDone = all["setup_done"] == "true",
            platform = env.platform.name.lowercase(),
            remindersSupported = notifier.supportsReminders
        )
    }

    public suspend fun language(): String = store.setting("language") ?: systemLanguage

    public suspend fun setSetting(key: String, value: String?) {
        // Only these keys are accepted here. The reminder is set through setReminder, and
        // setup_done and presets_seeded are not reachable through this method.
        require(
            key in setOf(
                "language", "weight_unit", "height_unit", "default_model",
                "memory_enabled", "media_notice_seen"
            )
        ) { throw CoreException("bad_setting", key) }
        if (key == "weight_unit") {
            // A null unit fails because null is not among the wire values, and the error then
            // carries an empty string. Other keys in the allowed set accept null.
            require(value in WeightUnit.entries.map { it.wire }) { throw CoreException("bad_value", value ?: "") }
        }
        if (key == "height_unit") {
            require(value in HeightUnit.entries.map { it.wire }) { throw CoreException("bad_value", value ?: "") }
        }
        store.write { store.putSetting(key, value) }
        changed("settings")
    }

    public suspend fun setReminder(reminder: Reminder?) {
        // Throws before any validation or write when the notifier cannot schedule reminders.
        if (!notifier.supportsReminders) throw CoreException("reminders_unsupported")
        reminder?.let { validateReminder(it) }
        store.write { store.putSetting("reminder", reminder?.let { coreJson.encodeToString(Reminder.serializer(), it) }) }
        // Runs after the write, so settings() inside refreshReminders reads the reminder just
        // stored.
        refreshReminders()
        changed("settings")
    }

    public fun validateReminder(r: Reminder) {
        // The list must be non-empty with every day from 1 to 7. Duplicates are not rejected.
        require(r.weekdays.isNotEmpty() && r.weekdays.all { it in 1..7 }) { throw CoreException("bad_weekdays") }
        // Needs a two-digit 24-hour time. "07:30" passes, while "7:30" and "24:00" fail.
        require(r.time.matches(Regex("^([01]\\d|2[0-3]):[0-5]\\d$"))) { throw CoreException("bad_time") }
    }

    /** Re-schedule reminders for the next plan day; does nothing where reminders are unsupported. */
    public suspend fun refreshReminders() {
        if (!notifier.supportsReminders) return
        val reminder = settings().reminder
        // day stays null when plans has no next day, and the notifier receives that null.
        val day = plans.nextDay()?.day?.name
        val trainedToday = store.countTrainingsOn(today()) > 0
        notifier.scheduleReminders(reminder, day, trainedToday)
    }

    // ------------------ profile ------------------

    public suspend fun profile(): Profile? = store.profile()

    public fun validateProfile(p: Profile) {
        val year = today().substring(0, 4).toInt()
        require(p.birthYear in 1900..year) { throw CoreException("bad_birth_year") }
        // Both ends are inclusive, so 50.0 and 272.0 pass.
        require(p.heightCm in 50.0..272.0) { throw CoreException("bad_height") }
        require((p.nickname?.length ?: 0) <= 40) { throw CoreException("bad_nickname") }
    }

    public suspend fun saveProfile(p: Profile): Profile {
        validateProfile(p)
        val current = store.profile()
        // The caller's version is ignored. The first saved profile gets 0, and each later save
        // gets the stored version plus one.
        val saved = p.copy(version = (current?.version ?: -1L) + 1L)
        store.write { store.putProfile(saved) }
        changed("profile")
        return saved
    }

    // ------------------ weight ------------------

    public fun validateWeight(kg: Double, measuredAt: Long) {
        require(kg in 20.0..400.0) { throw CoreException("bad_weight") }
        // A time equal to now() passes, and only later times fail.
        require(measuredAt <= now()) { throw CoreException("future_time") }
    }

    public suspend fun addWeight(kg: Double, measuredAt: Long?): WeightRecord {
        // A missing time becomes now(), which always passes the future check.
        val at = measuredAt ?: now()
        validateWeight(kg, at)
        val w = WeightRecord(env.newId(), kg, at, now(), 0)
        store.write { store.putWeight(w) }
        changed("weights")
        return w
    }

    public suspend fun updateWeight(id: String, kg: Double, measuredAt: Long): WeightRecord {
        validateWeight(kg, measuredAt)
        // Validation comes first, so bad input reports bad_weight even when the id does not exist.
        val old = store.weight(id) ?: throw CoreException("not_found")
        val w = old.copy(weightKg = kg, measuredAt = measuredAt, version = old.version + 1)
        store.write { store.putWeight(w) }
        changed("weights")
        return w
    }

    /**
     * Nothing checks that the id exists, and the weights topic is emitted either way.
     */
    public suspend fun deleteWeight(id: String) {
        store.write { store.deleteWeight(id) }
        changed("weights")
    }

    // ------------------ memories ------------------

    public suspend fun memories(): List<Memory> = store.memories()

    public suspend fun saveMemory(
        id: String?,
        category: MemoryCategory,
        text: String,
        source: String
    ): Memory {
        val clean = text.trim()
        // The length is measured after trimming and must be 1 to 300 characters.
        require(clean.isNotEmpty() && clean.length <= 300) { throw CoreException("bad_memory") }
        val old = id?.let { store.memory(it) }
        // A found record keeps its id, source and createdAt. An id that is given but not found
        // becomes the new record's id, and a null id gets a fresh one.
        val m = Memory(
            id = old?.id ?: id ?: env.newId(),
            category = category,
            text = clean,
            source = old?.source ?: source,
            createdAt = old?.createdAt ?: now(),
            updatedAt = now(),
            version = (old?.version ?: -1L) + 1
        )
        store.write { store.putMemory(m) }
        changed("memories")
        return m
    }

    public suspend fun deleteMemory(id: String) {
        store.write { store.deleteMemory(id) }
        changed("memories")
    }

    public suspend fun memoryEnabled(): Boolean = store.setting("memory_enabled") != "false"

    // ------------------ presets ------------------

    public suspend fun seedPresets() {
        // Because the flag is stored with the presets, seeding happens once until clearAll removes
        // the flag.
        if (store.setting("presets_seeded") == "true") return
        store.write {
            Rules.BUILTIN_PRESET_KEYS.forEachIndexed { i, key ->
                store.putPreset(PresetPrompt(env.newId(), "", i, key))
            }
            store.putSetting("presets_seeded", "true")
        }
    }

    public suspend fun presets(): List<PresetPrompt> = store.presets()

    public suspend fun savePreset(id: String?, text: String): PresetPrompt {
        val clean = text.trim()
        require(clean.isNotEmpty() && clean.length <= 200) { throw CoreException("bad_preset") }
        val all = store.presets()
        val existing = all.firstOrNull { it.id == id }
        // An existing preset keeps its position and builtin key. Otherwise the preset is appended,
        // so positions 0 to 4 give 5, and an empty list gives 0.
        val preset = existing?.copy(text = clean) ?: PresetPrompt(
            id = env.newId(),
            text = clean,
            position = (all.maxOfOrNull { it.position } ?: -1) + 1,
            builtinKey = null
        )
        store.write { store.putPreset(preset) }
        changed("presets")
        return preset
    }

    public suspend fun deletePreset(id: String) {
        store.write { store.deletePreset(id) }
        changed("presets")
    }

    public suspend fun reorderPresets(ids: List<String>) {
        // Ids that are not found are skipped, and presets left out of ids keep their old
        // positions.
        val existing = store.presets().associateBy { it.id }
        store.write {
            ids.forEachIndexed { index, presetId ->
                existing[presetId]?.let { store.putPreset(it.copy(position = index)) }
            }
        }
        changed("presets")
    }

    /** Re-add removed built-in prompts; existing ones stay untouched. */
    public suspend fun restorePresets() {
        val all = store.presets()
        val presentKeys = all.mapNotNull { it.builtinKey }.toSet()
        // Restored keys are appended after the current highest position, one slot each, in
        // BUILTIN_PRESET_KEYS order.
        var pos = (all.maxOfOrNull { it.position } ?: -1) + 1
        store.write {
            Rules.BUILTIN_PRESET_KEYS.filter { it !in presentKeys }.forEach { key ->
                store.putPreset(PresetPrompt(env.newId(), "", pos++, key))
            }
        }
        changed("presets")
    }

    // ------------------ maintenance ------------------

    /** Delete all user data, secrets and media; built-in exercises and the builtin pack version stay. */
    public suspend fun clearAll() {
        // Chats are stopped before their rows are deleted.
        chat.stopAll()
        store.write {
            // Steps and names of non-builtin exercises are removed before the exercise rows that
            // the subquery selects from.
            val userExercises = "SELECT id FROM exercise WHERE source != 'builtin'"
            listOf(
                "DELETE FROM exercise_step WHERE exercise_id IN ($userExercises)",
                "DELETE FROM exercise_name WHERE exercise_id IN ($userExercises)",
                "DELETE FROM exercise WHERE source != 'builtin'"
            ).forEach { store.driver.execute(null, it, 0).await() }
            listOf(
                "profile", "weight_record", "plan_set", "plan_exercise",
                "training_day", "plan", "training_set", "training_exercise",
                "training", "frame", "attachment", "message_part", "message",
                "conversation", "record_change", "memory", "preset_prompt",
                "custom_model", "provider", "generation_job"
            ).forEach { store.driver.execute(null, "DELETE FROM $it", 0).await() }
            // Only builtin_pack_version survives. Since presets_seeded is deleted too, seedPresets
            // below re-creates the built-in presets.
            store.driver.execute(null, "DELETE FROM setting WHERE key != 'builtin_pack_version'", 0).await()
        }
        secrets.clear()
        media.clear()
        exercises.invalidate()
        models.forgetTests()
        seedPresets()
        // Passes no reminder, no day and not trained, because the reminder setting was just
        // deleted.
        if (notifier.supportsReminders) notifier.scheduleReminders(null, null, false)
        // Every topic is announced, because every area's data changed.
        changed(*Topics.ALL.toTypedArray())
    }
}
