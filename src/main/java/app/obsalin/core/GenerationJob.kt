/*
 * Serializable job record holding status, attempt count and goal; the error, plan id and
 * conversation id default to null.
 */
package app.obsalin.core

import kotlinx.serialization.Serializable

@Serializable
data class GenerationJob(
    val id: String,
    val status: JobStatus,
    val attempts: Int,
    val error: String? = null,
    val goal: String,
    val planId: String? = null,
    val conversationId: String? = null,
    val createdAt: Long,
    val updatedAt: Long,
)
