/*
 * Fixed set of memory categories, each with a serial name equal to its wire string, so JSON and
 * Wire values agree.
 */
package app.obsalin.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class MemoryCategory(override val wire: String) : Wire {
    @SerialName("equipment") Equipment("equipment"),
    @SerialName("injury") Injury("injury"),
    @SerialName("schedule") Schedule("schedule"),
    @SerialName("preference") Preference("preference"),
    @SerialName("other") Other("other"),
}
