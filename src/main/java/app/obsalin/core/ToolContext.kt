package app.obsalin.core

/** Execution context passed to a tool run. */
class ToolContext(val messageId: String, val lang: String)
