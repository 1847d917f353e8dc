/*
 * Serializable record of a setting key with its values before and after, either nullable.
 */
package app.obsalin.core

import kotlinx.serialization.Serializable

@Serializable
data class SettingChange(val key: String, val before: String?, val after: String?)
