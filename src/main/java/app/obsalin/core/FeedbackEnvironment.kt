/*
 * Bundles four required strings, from app version to time zone, into one serializable record.
 */
package app.obsalin.core

import kotlinx.serialization.Serializable

@Serializable
data class FeedbackEnvironment(
    val appVersion: String,
    val runtime: String,
    val language: String,
    val timeZone: String,
)
