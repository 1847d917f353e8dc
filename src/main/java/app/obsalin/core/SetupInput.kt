/*
 * Serializable setup data: a profile and goal, with weight left out unless given.
 */
package app.obsalin.core

import kotlinx.serialization.Serializable

@Serializable
data class SetupInput(
    val profile: Profile,
    val weightKg: Double? = null,
    val goal: String,
)
