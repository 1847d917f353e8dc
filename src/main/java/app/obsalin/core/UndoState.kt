/*
 * Lists undo states serialized under snake_case names; without a wire string, wireOf cannot look
 * these up.
 */
package app.obsalin.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class UndoState {
    @SerialName("available") Available,
    @SerialName("modified") Modified,
    @SerialName("in_use") InUse,
    @SerialName("undone") Undone,
    @SerialName("not_undoable") NotUndoable,
}
