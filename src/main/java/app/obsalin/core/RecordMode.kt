package app.obsalin.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * How an exercise's sets are measured. [wire] is the serialized name.
 */
@Serializable
enum class RecordMode(
    override val wire: String,
) : Wire {
    /**
     * Each SerialName must match its wire string so both encodings agree.
     */
    @SerialName("weight_reps") WeightReps("weight_reps"),
    @SerialName("reps") Reps("reps"),
    @SerialName("duration") Duration("duration");
}
