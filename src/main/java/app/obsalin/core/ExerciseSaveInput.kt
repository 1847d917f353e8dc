/*
 * Serializable input pairing an exercise draft with an id that may be null.
 */
package app.obsalin.core

import kotlinx.serialization.Serializable

@Serializable
data class ExerciseSaveInput(val id: String?, val draft: ExerciseDraft)
