/*
 * Lists the sources an exercise can come from, each with a wire string.
 */
package app.obsalin.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ExerciseSource(override val wire: String) : Wire {
    /**
     * Each constant's serial name equals its wire string.
     */
    @SerialName("builtin") Builtin("builtin"),
    @SerialName("ai") Ai("ai"),
    @SerialName("custom") Custom("custom"),
}
