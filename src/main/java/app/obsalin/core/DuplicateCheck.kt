/*
 * Serializable result pairing a nullable exact Exercise match with a list of similar Exercise
 * entries.
 */
package app.obsalin.core

import kotlinx.serialization.Serializable

@Serializable
data class DuplicateCheck(val exact: Exercise?, val similar: List<Exercise>)
