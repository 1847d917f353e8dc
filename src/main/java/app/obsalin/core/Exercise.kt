package app.obsalin.core

import kotlinx.serialization.Serializable

/**
 * A single exercise in the catalog.
 *
 * @param id    Exercise id; also the last fallback for `name()`.
 * @param source Where the data came from.
 * @param names Localized names, including aliases.
 * @param steps lang → list of instructions.
 */
@Serializable
data class Exercise(
    val id: String,
    val source: ExerciseSource,
    val datasetId: String? = null,
    val bodyPart: String,
    val equipment: String,
    val target: String,
    val recordMode: RecordMode,
    val version: Long = 0,
    val names: List<ExerciseName>,
    val steps: Map<String, List<String>> = emptyMap(),
) {
    /** Non-alias name in [lang], then in "en", then the first name, then [id]. */
    fun name(lang: String): String = names.firstOrNull { it.lang == lang && !it.isAlias }?.text
        ?: names.firstOrNull { it.lang == "en" && !it.isAlias }?.text
        ?: names.firstOrNull()?.text
        ?: id

    /** Aliases only; ignored by `name()`. */
    fun aliases(lang: String): List<String> = names
        .filter { it.lang == lang && it.isAlias }
        .map { it.text }

    /**
     * Falls back to "en" only when [lang] has no key, so an empty list stored under [lang] is
     * returned as is. Unlike `name()`, no other language is tried, so missing [lang] and "en"
     * yield an empty list.
     */
    fun stepsFor(lang: String): List<String> = steps[lang] ?: steps["en"] ?: emptyList()
}
