package app.obsalin.core

import ai.koog.agents.core.tools.ToolDescriptor

import kotlinx.serialization.json.JsonObject

/** A registered tool: descriptor + `writes` flag + executable. */
class ToolDef(
  val descriptor: ToolDescriptor,
  val writes: Boolean,
  val run: suspend (ToolContext, JsonObject) -> ToolOutcome,
)
