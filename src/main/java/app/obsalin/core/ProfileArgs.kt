/*
 * Carries optional profile fields as a serializable value, each one null when not supplied.
 */
package app.obsalin.core

import kotlinx.serialization.Serializable

@Serializable
data class ProfileArgs(
    val nickname: String? = null,
    val sex: Sex? = null,
    val birth_year: Int? = null,
    val height_cm: Double? = null,
    val experience: Experience? = null,
)
