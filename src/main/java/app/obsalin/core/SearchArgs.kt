/*
 * Holds optional search filters as a serializable value; every field defaults to null.
 */
package app.obsalin.core

import kotlinx.serialization.Serializable

@Serializable data class SearchArgs(
    val query: String? = null,
    val body_part: String? = null,
    val equipment: String? = null,
    val limit: Int? = null,
)
