/*
 * Serializable plan-read arguments; when decoding, absent fields become which "active" and a null
 * id.
 */
package app.obsalin.core

import kotlinx.serialization.Serializable

@Serializable
data class ReadPlanArgs(
    val which: String = "active",
    val id: String? = null
)
