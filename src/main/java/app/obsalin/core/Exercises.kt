package app.obsalin.core

/** Canonical id of a built-in exercise derived from its dataset id. */
fun builtinId(datasetId: String): String = "b$datasetId"
