/*
 * Pairs one chat message with its list of card states so both serialize together.
 */
package app.obsalin.core

import kotlinx.serialization.Serializable

@Serializable
data class MessageView(val message: ChatMessage, val cards: List<CardState>)
