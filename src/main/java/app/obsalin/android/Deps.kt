/*
 * Bundles the services that FitnessApp.deps builds and hands to Hub, with the language code taken
 * from systemLanguage() at build time.
 */
package app.obsalin.android

import app.obsalin.core.Env
import app.obsalin.core.LlmFactory
import app.obsalin.core.MediaStore
import app.obsalin.core.Notifier
import app.obsalin.core.SecretStore
import app.obsalin.core.Store

class Deps(
    val store: Store,
    val env: Env,
    val secrets: SecretStore,
    val media: MediaStore,
    val notifier: Notifier,
    val llm: LlmFactory,
    val systemLanguage: String,
)
