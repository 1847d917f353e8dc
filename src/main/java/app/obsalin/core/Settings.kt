/*
 * Groups user preferences and setup flags into one immutable, serializable value.
 */
package app.obsalin.core

import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding fails whenever any key is missing, nullable ones
 * included.
 */
@Serializable
data class Settings(
    val language: String,
    val weightUnit: String,
    val heightUnit: String,
    val defaultModel: String?,
    val memoryEnabled: Boolean,
    val reminder: Reminder?,
    val mediaNoticeSeen: Boolean,
    val setupDone: Boolean,
    val platform: String,
    val remindersSupported: Boolean
)
