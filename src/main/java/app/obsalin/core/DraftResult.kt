/*
 * Serializable result that pairs a Plan with the boolean replaced flag.
 */
package app.obsalin.core

import kotlinx.serialization.Serializable

@Serializable
data class DraftResult(val plan: Plan, val replaced: Boolean)
