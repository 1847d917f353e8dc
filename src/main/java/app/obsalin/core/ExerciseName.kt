package app.obsalin.core

import kotlinx.serialization.Serializable

/** A localized exercise display name. */
@Serializable
data class ExerciseName(
    /** Language code. */
    val lang: String,
    /** The name text in that language. */
    val text: String,
    /** `true` when this name is an alias. */
    val isAlias: Boolean,
)
