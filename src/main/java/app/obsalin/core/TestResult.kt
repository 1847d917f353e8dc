package app.obsalin.core

import kotlinx.serialization.Serializable

/** Result of a test: success flag plus an optional error message. */
@Serializable
data class TestResult(val ok: Boolean, val error: String? = null)
