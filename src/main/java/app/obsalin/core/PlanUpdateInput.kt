package app.obsalin.core

import kotlinx.serialization.Serializable

/** Update of one plan, identified by its id. */
@Serializable
data class PlanUpdateInput(val id: String, val plan: PlanInput)
