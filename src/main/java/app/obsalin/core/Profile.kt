/*
 * Serializable record of a person's sex, birth year, height and experience.
 */
package app.obsalin.core

import kotlinx.serialization.Serializable

/**
 * When decoding, a missing nickname becomes null and a missing version becomes 0.
 */
@Serializable
data class Profile(
    val nickname: String? = null,
    val sex: Sex,
    val birthYear: Int,
    val heightCm: Double,
    val experience: Experience,
    val version: Long = 0,
)
