package app.obsalin.android.ui.pages

/** In-memory profile draft held during setup. */
object SetupState {
    /**
     * One shared draft for the process. Assign ProfileDraft() to reset every field to blank.
     */
    var draft: ProfileDraft = ProfileDraft()
}
