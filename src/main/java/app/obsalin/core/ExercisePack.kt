package app.obsalin.core

import kotlinx.serialization.Serializable

/** { "version": "...", "exercises": [ PackEntry... ] } */
@Serializable
data class ExercisePack(val version: String, val exercises: List<PackEntry>)
