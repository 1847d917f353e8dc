package app.obsalin.core

import kotlinx.serialization.Serializable

/** Input for editing a training's exercises and sets; a null feeling keeps the stored one. */
@Serializable
data class EditTrainingInput(
    val trainingId: String,
    val exercises: List<TrainingExercise>,
    val feeling: String? = null,
)
