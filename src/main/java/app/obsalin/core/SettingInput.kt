/*
 * Serializable pair of a setting key and a value that may be null.
 */
package app.obsalin.core

import kotlinx.serialization.Serializable

@Serializable
data class SettingInput(val key: String, val value: String?)
