package app.obsalin.android.ui.pages

/**
 * One-shot message that seeds the chat composer, handed off between screens.
 * Held in memory only, not persisted.
 */
object ChatPrefill {
    /**
     * Null means nothing is pending; the text is lost when the process ends.
     */
    var text: String? = null
}
