/*
 * Three serializable thinking depths, each tied to its lowercase wire string.
 */
package app.obsalin.core

import kotlinx.serialization.Serializable

@Serializable
enum class ThinkingDepth(override val wire: String) : Wire {
  Fast("fast"),
  Standard("standard"),
  Deep("deep"),
}
