/*
 * Wraps one query string for serialization, as `{"query": ...}` in JSON.
 */
package app.obsalin.core

import kotlinx.serialization.Serializable

@Serializable
data class QueryInput(val query: String)
