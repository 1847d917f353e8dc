/*
 * Serializable wrapper that holds a single Long count named plans.
 */
package app.obsalin.core

import kotlinx.serialization.Serializable

@Serializable
data class UsageResult(val plans: Long)
