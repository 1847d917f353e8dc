package app.obsalin.core

import kotlinx.serialization.json.Json

/** The one Json of the core: bridge, tools, backup, stored parts and settings. */
val coreJson: Json = Json { ignoreUnknownKeys = true }
