/*
 * Serializable record pairing a millisecond timestamp with the path of a file.
 */
package app.obsalin.core

import kotlinx.serialization.Serializable

@Serializable
data class Frame(val timeMs: Long, val filePath: String)
