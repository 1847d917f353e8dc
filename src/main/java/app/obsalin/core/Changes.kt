package app.obsalin.core

/** Records one change row per mutation, and the undo rules. Undo is allowed only when the
 *  row is still exactly what this change left; plan changes are never undoable. */
public class Changes internal constructor(private val core: FitnessCore) {

    private val store get() = core.store

    /** Records a change after the mutation; the changes of one message share messageId. */
    public suspend fun record(
        messageId: String,
        table: String,
        rowId: String,
        op: String,
        beforeJson: String?,
        versionAfter: Long,
    ): RecordChange {
        val c = RecordChange(
            id = core.env.newId(),
            messageId = messageId,
            table = table,
            rowId = rowId,
            op = op,
            beforeJson = beforeJson,
            versionAfter = versionAfter,
            undoneAt = null,
        )
        store.write { store.putChange(c) }
        return c
    }

    /**
     * Null means the row is absent, or the table has no version.
     */
    private suspend fun currentVersion(table: String, rowId: String): Long? =
        when (table) {
            "memory" -> store.memory(rowId)?.version
            "profile" -> store.profile()?.version
            "weight_record" -> store.weight(rowId)?.version
            "plan" -> store.plan(rowId)?.version
            "training" -> store.training(rowId)?.version
            "exercise" -> store.exercise(rowId, false)?.version
            else -> null // setting has no version
        }

    public suspend fun state(id: String): UndoState {
        // An unknown id reads as NotUndoable here, while undo throws not_found for it.
        val c = store.change(id) ?: return UndoState.NotUndoable
        return state(c)
    }

    public suspend fun state(c: RecordChange): UndoState {
        if (c.undoneAt != null) return UndoState.Undone
        if (c.table == "plan") return UndoState.NotUndoable // never undoable
        if (c.table == "setting") {
            // For settings, beforeJson holds the key with its before and after values, not a row
            // snapshot; a null beforeJson makes the change NotUndoable.
            val change = coreJson.decodeFromString(
                SettingChange.serializer(),
                c.beforeJson ?: return UndoState.NotUndoable,
            )
            // still exactly what the change left
            return if (store.setting(change.key) == change.after) UndoState.Available
            else UndoState.Modified
        }
        val current = currentVersion(c.table, c.rowId)
        if (c.op == "delete") {
            // undoing a delete re-inserts the snapshot, so the row must still be absent
            return if (current == null) UndoState.Available else UndoState.Modified
        }
        // a row whose version has moved past versionAfter is Modified
        return when {
            // A created or updated row that has since been deleted cannot be restored.
            current == null -> UndoState.Modified
            current != c.versionAfter -> UndoState.Modified
            // a created exercise still referenced by a plan is InUse
            c.op == "create" && c.table == "exercise" && store.plansUsingExercise(c.rowId) > 0 ->
                UndoState.InUse
            else -> UndoState.Available
        }
    }

    public suspend fun undo(id: String): UndoState {
        val c = store.change(id) ?: throw CoreException("not_found")
        val s = state(c)
        // The state name goes with the error, so callers can tell Modified, InUse and Undone
        // apart.
        if (s != UndoState.Available) throw CoreException("cannot_undo", s.name)
        store.write {
            when (c.table) {
                "memory" -> if (c.op == "create") {
                    store.deleteMemory(c.rowId)
                } else {
                    // the restored snapshot is re-stamped past the change's versionAfter
                    val old = coreJson.decodeFromString(Memory.serializer(), need(c.beforeJson))
                    // Versions only grow: a row at version 3 that the change left at 4 comes back
                    // with version 5, not 3, so other changes recorded at 4 now read as Modified.
                    store.putMemory(old.copy(version = c.versionAfter + 1))
                }
                "profile" -> {
                    val old = coreJson.decodeFromString(Profile.serializer(), need(c.beforeJson))
                    store.putProfile(old.copy(version = c.versionAfter + 1))
                }
                "weight_record" -> if (c.op == "create") {
                    store.deleteWeight(c.rowId)
                } else {
                    val old = coreJson.decodeFromString(WeightRecord.serializer(), need(c.beforeJson))
                    store.putWeight(old.copy(version = c.versionAfter + 1))
                }
                "training" -> if (c.op == "create") {
                    store.deleteTraining(c.rowId)
                } else {
                    val old = coreJson.decodeFromString(Training.serializer(), need(c.beforeJson))
                    store.putTraining(old.copy(version = c.versionAfter + 1))
                }
                "setting" -> {
                    val change = coreJson.decodeFromString(SettingChange.serializer(), need(c.beforeJson))
                    store.putSetting(change.key, change.before)
                }
                "exercise" -> store.deleteExercise(c.rowId) // exercise changes are undone by deleting the row
            }
            // Marked inside the same write as the restore, so a second undo of this change sees
            // Undone and is refused.
            store.markUndone(c.id, core.now())
        }
        // Caches and notifications run only after the write block has finished.
        if (c.table == "exercise") core.exercises.invalidate()
        if (c.table == "setting" || c.table == "training") core.refreshReminders()
        core.changed("messages", topicOf(c.table))
        return UndoState.Undone
    }

    /**
     * A missing snapshot throws inside the write, so nothing is restored or marked undone.
     */
    private fun need(json: String?): String = json ?: throw CoreException("bad_change")

    /**
     * Any table not listed, including setting, maps to "settings".
     */
    public fun topicOf(table: String): String = when (table) {
        "memory" -> "memories"
        "profile" -> "profile"
        "weight_record" -> "weights"
        "plan" -> "plans"
        "training" -> "trainings"
        "exercise" -> "exercises"
        else -> "settings"
    }
}
