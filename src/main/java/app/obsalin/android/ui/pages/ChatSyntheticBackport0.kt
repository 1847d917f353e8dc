package app.obsalin.android.ui.pages

/**
 * Declares no members, constructor parameters or state of its own.
 */
class ChatSyntheticBackport0
