/*
 * Keeps the exercise catalogue behind an in-memory cache that is filled from the store on first
 * read and cleared after every write made here. It loads the built-in pack and its translations,
 * and it filters the catalogue by body part, equipment, source and name text. It also checks new
 * names for exact or similar matches and saves or deletes custom exercises. The get operator
 * depends on all() having filled byId, and each write path calls invalidate() so the next read
 * reloads from the store.
 */
package app.obsalin.core

/** Canonical id of a built-in exercise derived from its dataset id. */
fun builtinId(datasetId: String): String = "b$datasetId"

class Exercises internal constructor(
    private val store: Store, private val env: Env,
) {
    companion object {
        /**
         * Settings key that holds the fingerprint of the last seeded pack.
         */
        const val KEY_PACK = "builtin_pack_version"
        /**
         * Upper limit on how many similar exercises checkDuplicate returns.
         */
        const val MAX_SIMILAR = 5
    }

    /**
     * Null means not loaded yet; byId is rebuilt from the same list, so the two stay in step.
     */
    private var cache: List<Exercise>? = null
    private var byId: Map<String, Exercise> = emptyMap()

    /** 当前可用语言（内置库入库时按译文更新）。 */
    var languages: List<String> = listOf("en")
        private set

    suspend fun all(): List<Exercise> {
        cache?.let { return it }
        val list = store.allExercises()
        cache = list
        byId = list.associateBy { it.id }
        return list
    }

    /**
     * Clears both caches so the next all() reads the store again.
     */
    fun invalidate() { cache = null; byId = emptyMap() }

    /**
     * Calls all() first so byId is filled; an unknown id gives null.
     */
    suspend operator fun get(id: String): Exercise? { all(); return byId[id] }

    /** 按 id 从存储读取动作明细。 */
    suspend fun detail(id: String): Exercise? = store.exercise(id, true)

    /**
     * 入库内置库：幂等。清空旧内置名称/步骤后整体重灌。
     */
    suspend fun seed(pack: ExercisePack, translations: List<ExerciseTranslation>) {
        // Always starts with "en" and drops repeats; it is updated even when seeding is skipped
        // below.
        languages = (listOf("en") + translations.map { it.lang }).distinct()
        // 指纹含包版本与各语言译文条数：任一变化即重灌
        val fingerprint = pack.version + ":" + translations.joinToString(",") {
            "${it.lang}=${it.exercises.size}"
        }
        // Seeding is skipped only if the fingerprint matches and the built-in row count equals the
        // pack size, e.g. "3:en=100,de=98" with 100 stored rows.
        if (store.setting(KEY_PACK) == fingerprint &&
            store.countBuiltin() == pack.exercises.size.toLong()) return
        // Deleting, inserting and writing the fingerprint all run in one store write.
        store.write {
            // Old built-in names and steps are removed first, so dropped aliases or steps don't
            // linger.
            store.deleteBuiltinTexts()
            store.bulkInsert(
                "exercise",
                listOf("id", "source", "dataset_id", "body_part", "equipment", "target",
                    "record_mode", "version"),
                pack.exercises.map {
                    // Built-in rows use id "b" plus the dataset id, for example "0001" becomes
                    // "b0001", and start at version 0.
                    listOf(builtinId(it.datasetId), ExerciseSource.Builtin.wire, it.datasetId,
                        it.bodyPart, it.equipment, it.target, it.recordMode.wire, 0L)
                },
            )
            val names = mutableListOf<List<Any?>>()
            val steps = mutableListOf<List<Any?>>()
            for (tr in translations) {
                tr.exercises.forEach { (datasetId, t) ->
                    val id = builtinId(datasetId)
                    // The primary name is flagged 0 and aliases 1; the normalized text is stored
                    // alongside.
                    names += listOf(id, tr.lang, t.name, 0L, Rules.normalize(t.name))
                    t.aliases.forEach {
                        names += listOf(id, tr.lang, it, 1L, Rules.normalize(it))
                    }
                    // Step positions are zero-based list indices.
                    t.steps.forEachIndexed { i, s -> steps += listOf(id, tr.lang, i.toLong(), s) }
                }
            }
            store.bulkInsert("exercise_name",
                listOf("exercise_id", "lang", "text", "is_alias", "normalized"), names)
            store.bulkInsert("exercise_step",
                listOf("exercise_id", "lang", "position", "text"), steps)
            // The fingerprint is written last, inside the same write as the data.
            store.putSetting(KEY_PACK, fingerprint)
        }
        invalidate()
    }

    // region query
    suspend fun search(filter: ExerciseFilter): List<Exercise> {
        // An empty normalized query applies no name filter.
        val q = Rules.normalize(filter.query)
        return all().filter { e ->
            if (filter.bodyPart != null && e.bodyPart != filter.bodyPart) return@filter false
            if (filter.equipment != null && e.equipment != filter.equipment) return@filter false
            if (filter.source != null && e.source != filter.source) return@filter false
            // An exercise matches if any of its names, in any language, contains the query after
            // normalization.
            if (q.isNotEmpty() &&
                e.names.none { Rules.normalize(it.text).contains(q) }) return@filter false
            true
        }
    }
    // endregion

    // region custom naming
    /** 同库精确重名 + 相似度（维度：部位、器材）提示。编辑时 excludeId 免疫自身。 */
    suspend fun checkDuplicate(
        names: Collection<String>, bodyPart: String?, equipment: String?,
        excludeId: String? = null,
    ): DuplicateCheck {
        // Names that normalize to empty are dropped, so they never count as an exact match.
        val normalized = names.map { Rules.normalize(it) }.filter { it.isNotEmpty() }.toSet()
        val candidates = all().filter { it.id != excludeId }
        val exact = candidates.firstOrNull { e ->
            e.names.any { Rules.normalize(it.text) in normalized }
        }
        // An exact match wins, and the similar list is then empty.
        if (exact != null) return DuplicateCheck(exact, emptyList())
        // A null body part or equipment ignores that dimension; raw names are scored, at least 0.6
        // counts, and the first MAX_SIMILAR hits in catalogue order are kept.
        val similar = candidates.filter { e ->
            (bodyPart == null || e.bodyPart == bodyPart) && (equipment == null || e.equipment == equipment) &&
                e.names.any { n -> names.any { Rules.similarity(it, n.text) >= 0.6 } }
        }.take(MAX_SIMILAR)
        return DuplicateCheck(null, similar)
    }

    /** 草稿校验（纯函数）。 */
    fun validate(draft: ExerciseDraft) {
        // Throws on the first failing check, in this order: body part, equipment, target, then
        // names.
        if (draft.bodyPart !in Rules.BODY_PARTS) throw CoreException("bad_body_part", draft.bodyPart)
        if (draft.equipment !in Rules.EQUIPMENT) throw CoreException("bad_equipment", draft.equipment)
        if (draft.target !in Rules.TARGETS) throw CoreException("bad_target", draft.target)
        // An empty names map also fails here, because all() is true on an empty collection.
        if (draft.names.values.all { it.isBlank() }) throw CoreException("name_required")
    }

    fun build(id: String, source: ExerciseSource, draft: ExerciseDraft,
              version: Long): Exercise {
        val names = mutableListOf<ExerciseName>()
        // Blank entries are skipped; primary names and aliases are trimmed, and only aliases are
        // flagged true.
        draft.names.filterValues { it.isNotBlank() }.forEach { (l, t) ->
            names += ExerciseName(l, t.trim(), false)
        }
        draft.aliases.forEach { (l, list) ->
            list.filter { it.isNotBlank() }.forEach { names += ExerciseName(l, it.trim(), true) }
        }
        return Exercise(id, source, null, draft.bodyPart, draft.equipment, draft.target,
            draft.recordMode, version, names, draft.steps)
    }

    /** 新建/编辑自建动作。id==null 新建。返回保存后的动作。 */
    suspend fun saveCustom(id: String?, draft: ExerciseDraft): Exercise {
        validate(draft)
        // An id with no stored exercise is saved as new under that id, with source Custom and
        // version 0.
        val existing = id?.let { store.exercise(it) }
        if (existing?.source == ExerciseSource.Builtin) {
            throw CoreException("builtin_readonly")  // 内置只读
        }
        // Names and aliases are checked together, and the exercise's own id is excluded.
        val dup = checkDuplicate(draft.names.values + draft.aliases.values.flatten(),
            draft.bodyPart, draft.equipment, id)
        if (dup.exact != null) throw CoreException("duplicate", dup.exact.id)
        val e = build(
            id = id ?: env.newId(),
            source = existing?.source ?: ExerciseSource.Custom,
            draft = draft,
            version = (existing?.version ?: -1L) + 1,  // 新建=0，编辑递增
        )
        store.write { store.putExercise(e) }
        invalidate()
        return e
    }

    /** 删除自建动作；被计划引用拒删。 */
    suspend fun delete(id: String) {
        // A missing id returns without doing anything.
        val e = store.exercise(id) ?: return
        if (e.source == ExerciseSource.Builtin) throw CoreException("builtin_readonly")
        // Deletion is refused if any plan references this exercise.
        if (store.plansUsingExercise(id) > 0) throw CoreException("in_use")
        store.write { store.deleteExercise(id) }
        invalidate()
    }
    // endregion
}
