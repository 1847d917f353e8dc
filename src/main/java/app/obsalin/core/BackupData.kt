/*
 * Gathers settings, profile, weights, plans, chats, memories, providers, an optional generation
 * job and a string map of files into one serializable snapshot, tagged with format, version and
 * exportedAt.
 */
package app.obsalin.core

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization generates this class's serializer; profile and job are nullable, while
 * every list and both maps are required.
 */
@Serializable
data class BackupData(
    val format: String,
    val version: Int,
    val exportedAt: Long,
    val settings: Map<String, String>,
    val profile: Profile?,
    val weights: List<WeightRecord>,
    val plans: List<Plan>,
    val exercises: List<Exercise>,
    val trainings: List<Training>,
    val conversations: List<Conversation>,
    val messages: List<ChatMessage>,
    val changes: List<RecordChange>,
    val memories: List<Memory>,
    val presets: List<PresetPrompt>,
    val providers: List<Provider>,
    val job: GenerationJob?,
    val files: Map<String, String>,
)
