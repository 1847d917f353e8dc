/*
 * Invokes block once and returns its result as is, without touching the receiver.
 */
package app.obsalin.core

import app.cash.sqldelight.SuspendingTransactionWithReturn

public suspend fun SuspendingTransactionWithReturn<*>.runWriteTransaction(
    block: suspend () -> Any?,
): Any? = block()
