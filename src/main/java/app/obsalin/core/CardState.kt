/*
 * Serializable pairing of a record change's id with its current undo state.
 */
package app.obsalin.core

import kotlinx.serialization.Serializable

@Serializable
data class CardState(
    val changeId: String,
    val state: UndoState,
)
