/*
 * Serializable pairing of an id with a title; both lack defaults, so both are required.
 */
package app.obsalin.core

import kotlinx.serialization.Serializable

@Serializable
data class RenameInput(val id: String, val title: String)
