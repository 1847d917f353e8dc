package app.obsalin.core

/** Final outcome of a loop run: the produced [parts] and the resulting [status]. */
internal class LoopOutcome(val parts: List<Part>, val status: MessageStatus)
