/*
 * Constant key strings for stored settings, so every read and write of a setting refers to the
 * same key name.
 */
package app.obsalin.core

/** Shared preference keys. */
object Keys {
    const val SETUP_DONE = "setup_done"
    const val DEFAULT_MODEL = "default_model"
    const val REMINDER = "reminder"

    const val WEIGHT_UNIT = "weight_unit"
    const val HEIGHT_UNIT = "height_unit"
    const val MEMORY_ENABLED = "memory_enabled"
    const val LANGUAGE = "language"
    const val MEDIA_NOTICE_SEEN = "media_notice_seen"
    const val PRESETS_SEEDED = "presets_seeded"
}
