/*
 * Each PlatformActions request stores the caller's callback in a field, then starts a launcher
 * registered when the activity is constructed; the launcher's result handler calls that callback
 * at most once and clears it. A language change from the UI updates the application and rebuilds
 * the notification channels with strings in that language.
 */
package app.obsalin.android

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import app.obsalin.android.platform.Channels
import app.obsalin.android.ui.PlatformActions
import app.obsalin.android.ui.Root
import app.obsalin.android.ui.Strings
import java.io.OutputStreamWriter

/**
 * The one Activity. It hosts the UI and hands it the system pickers, document
 * access and the notification permission request as [PlatformActions].
 */
class MainActivity : ComponentActivity(), PlatformActions {

    /**
     * Set just before the matching launcher starts and cleared when its result arrives, so a
     * second request made before the first returns replaces the earlier callback.
     */
    private var onPicked: ((List<Uri>) -> Unit)? = null
    private var onCreated: ((Uri) -> Unit)? = null
    private var onOpened: ((Uri) -> Unit)? = null

    /**
     * Allows up to 4 items; the callback receives an empty list when the user picks nothing.
     */
    private val mediaLauncher = registerForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(maxItems = 4),
    ) { uris -> onPicked?.invoke(uris); onPicked = null }

    /**
     * A cancelled picker gives a null Uri: the callback is skipped but still cleared.
     */
    private val createLauncher = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/octet-stream"),
    ) { uri -> uri?.let { onCreated?.invoke(it) }; onCreated = null }

    private val openLauncher = registerForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri -> uri?.let { onOpened?.invoke(it) }; onOpened = null }

    // The result is ignored.
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        val app = application as FitnessApp
        setContent {
            Root(
                hub = app.hub,
                platform = this,
                onLanguage = { lang ->
                    if (app.language != lang) {
                        app.language = lang
                        // Only runs when the language actually differs, so existing channels get
                        // their names in the new language.
                        Channels.create(app, Strings(app, lang))
                    }
                },
            )
        }
    }

    override fun pickMedia(onPicked: (List<Uri>) -> Unit) {
        this.onPicked = onPicked
        mediaLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo))
    }

    override fun createDocument(name: String, onCreated: (Uri) -> Unit) {
        this.onCreated = onCreated
        createLauncher.launch(name)
    }

    override fun openDocument(onOpened: (Uri) -> Unit) {
        this.onOpened = onOpened
        openLauncher.launch(arrayOf("*/*"))
    }

    /**
     * Falls back to an empty string when the resolver gives no stream.
     */
    override fun readText(uri: Uri): String =
        contentResolver.openInputStream(uri)?.use { it.bufferedReader().readText() } ?: ""

    override fun writeText(uri: Uri, text: String) {
        // Mode "wt" truncates the document first, so shorter text leaves none of the old bytes
        // behind; flush writes out the writer's buffer before use closes the stream.
        contentResolver.openOutputStream(uri, "wt")?.use {
            OutputStreamWriter(it, Charsets.UTF_8).apply { write(text); flush() }
        }
    }

    override fun requestNotifications() {
        // Below API 33 the permission is not requested at runtime, and an already granted
        // permission is not requested again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
}
