/*
 * Serializable pair of a conversation id and a provider id, both plain strings.
 */
package app.obsalin.core

import kotlinx.serialization.Serializable

@Serializable
data class ModelChoiceInput(
    val conversationId: String,
    val providerId: String,
)
