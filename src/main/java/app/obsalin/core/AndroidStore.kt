/*
 * Opens a Store over an Android SQLite database file, fitness.db by default, wrapping FitnessDb's
 * async schema to run synchronously.
 */
package app.obsalin.core

import android.content.Context
import app.cash.sqldelight.async.coroutines.synchronous
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import app.obsalin.db.FitnessDb

fun androidStore(context: Context, name: String = "fitness.db"): Store =
  Store(AndroidSqliteDriver(FitnessDb.Schema.synchronous(), context, name))
