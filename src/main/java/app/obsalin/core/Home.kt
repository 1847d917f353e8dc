/*
 * Serializable bundle of settings, an optional profile, job and training, and usable models.
 */
package app.obsalin.core

import kotlinx.serialization.Serializable

@Serializable
data class Home(
    val settings: Settings,
    val profile: Profile?,
    val job: GenerationJob?,
    val inProgress: Training?,
    val usable: List<UsableModel>,
)
