package app.obsalin.core

/** A tool execution result: output text + optional parts + error flag. */
class ToolOutcome(
  val output: String,
  val parts: List<Part> = emptyList(),
  val isError: Boolean = false,
)
