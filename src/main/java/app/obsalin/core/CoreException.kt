/*
 * Exception carrying a code, which also serves as the message when none is given.
 */
package app.obsalin.core

class CoreException(
    val code: String,
    override val message: String = code,
) : Exception(message)
