package app.obsalin.android.ui

import android.net.Uri

/**
 * Platform actions the UI layer can't reach directly.
 */
interface PlatformActions {
    /**
     * Pickers and document dialogs deliver their results later, through the callback.
     */
    fun pickMedia(onPicked: (List<Uri>) -> Unit)
    fun requestNotifications()
    fun openDocument(onOpened: (Uri) -> Unit)
    fun createDocument(name: String, onCreated: (Uri) -> Unit)
    fun readText(uri: Uri): String?
    fun writeText(uri: Uri, text: String)
}
