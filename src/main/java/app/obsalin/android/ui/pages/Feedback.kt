/*
 * Builds a Compose screen that collects a feedback description and attachments, uploads each
 * attachment, then submits the text, the attachment ids and device details. The description, the
 * sent flag, the submission id and the last submitted content use rememberSaveable, so they
 * survive configuration changes. The file list, the upload cache, busy and error use plain
 * remember. The upload cache maps each Uri to its returned id, so a retry reuses ids that were
 * already uploaded instead of sending those files again.
 */
package app.obsalin.android.ui.pages

import android.net.Uri
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import app.obsalin.android.ui.BtnKind
import app.obsalin.android.ui.Btn
import app.obsalin.android.ui.Input
import app.obsalin.android.ui.Muted
import app.obsalin.android.ui.P
import app.obsalin.android.ui.Page
import app.obsalin.android.ui.TopBar
import app.obsalin.android.ui.LocalApp
import app.obsalin.core.Feedback
import app.obsalin.core.FeedbackEnvironment
import app.obsalin.core.FeedbackInput
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream
import java.util.UUID

@Composable fun FeedbackPage() {
  val app = LocalApp.current; val t = app.t; val context = LocalContext.current
  var description by rememberSaveable { mutableStateOf("") }
  var files by remember { mutableStateOf<List<Uri>>(emptyList()) }
  var busy by remember { mutableStateOf(false) }; var sent by rememberSaveable { mutableStateOf(false) }; var error by remember { mutableStateOf("") }
  var submissionId by rememberSaveable { mutableStateOf(UUID.randomUUID().toString()) }
  var submittedContent by rememberSaveable { mutableStateOf("") }
  val uploaded = remember { mutableMapOf<Uri, String>() }
  // Takes the navigation entry below the top one, the page that opened this screen, or "unknown"
  // when the stack has fewer than two entries; it is computed once.
  val source = remember { app.nav.stack.dropLast(1).lastOrNull() ?: "unknown" }
  // Rejects the whole selection when the total would pass the limit, e.g. 2 kept plus 2 picked
  // gives 4 > 3, and keeps the list unchanged.
  val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) {
    // At most 3 attachments in total
    if (files.size + it.size > Feedback.MAX_ATTACHMENTS) error = t("feedback.invalidFile")
    else { files = (files + it).distinct(); error = "" }
  }
  // While busy, the empty handler swallows system back, and the top bar below gets no back action.
  BackHandler(enabled = busy) {}
  Page({ TopBar(t("feedback.title"), if (busy) null else { { app.back("me") } }) }) {
    if (sent) P(t("feedback.success"))
    else {
      P(t("feedback.description"))
      // Edits that would make the text longer than 5000 characters are dropped, not truncated.
      Input(description, { if (it.length <= 5000) description = it }, ph = t("feedback.placeholder"), minLines = 6, enabled = !busy, tag = "feedback-description")
      Spacer(Modifier.height(16.dp))
      Btn(t("feedback.attach"), kind = BtnKind.Ghost, enabled = !busy) { picker.launch(Feedback.MEDIA_TYPES.keys.toTypedArray()) }
      Muted(t("feedback.limits"))
      files.forEachIndexed { i, uri ->
        Btn("${i + 1} · ${t("feedback.remove")}", kind = BtnKind.Ghost, enabled = !busy) { files = files - uri; uploaded.remove(uri) }
      }
      Spacer(Modifier.height(16.dp))
      Muted(t("feedback.privacy"))
      if (error.isNotEmpty()) P(error)
      Spacer(Modifier.height(16.dp))
      Btn(t(if (busy) "feedback.sending" else "feedback.submit"), testTag = "feedback-submit", enabled = !busy && description.isNotBlank()) {
        busy = true; error = ""
        // A failed require or requireNotNull throws IllegalArgumentException and shows the
        // invalid-file message; any other error shows the generic failure.
        app.run({ busy = false; error = t(if (it is IllegalArgumentException) "feedback.invalidFile" else "feedback.failed"); true }) {
          val ids = mutableListOf<String>()
          try {
            // Reading and checking run on the IO dispatcher; upload runs after withContext
            // returns.
            files.forEach { uri -> ids += uploaded[uri] ?: withContext(Dispatchers.IO) {
              val mime = context.contentResolver.getType(uri).orEmpty()
              // An unknown type gives an empty string, which is not a key, so the file is
              // rejected.
              require(mime in Feedback.MEDIA_TYPES)
              // Each attachment is limited to 20 MiB
              val bytes = requireNotNull(context.contentResolver.openInputStream(uri)).use { input ->
                val output = ByteArrayOutputStream(); val buffer = ByteArray(8192); var count = input.read(buffer); while (count != -1) {
                  // Checks the size before each write, so an oversized stream stops early rather
                  // than being read in full.
                  require(output.size() + count <= Feedback.MAX_BYTES); output.write(buffer, 0, count); count = input.read(buffer) }; output.toByteArray()
              }; require(bytes.isNotEmpty() && bytes.size <= Feedback.MAX_BYTES)
              mime to bytes
            }.let { (mime, bytes) -> feedback.upload(mime, bytes).id.also { uploaded[uri] = it } } }
            // Joins the ids with ", " after the trimmed text, e.g. "Crash" with ids a and b gives
            // "Crasha, b".
            val content = description.trim() + ids.joinToString()
            // Edited content after a previous attempt gets a fresh submission id
            if (submittedContent.isNotEmpty() && submittedContent != content) submissionId = UUID.randomUUID().toString()
            submittedContent = content
            val version = context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
            // Sends the untrimmed description, while the comparison above uses the trimmed one.
            feedback.submit(FeedbackInput(
              submissionId, description, source,
              FeedbackEnvironment(version, "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})", app.lang, env.zoneName()),
              ids,
            ))
            // On success the list and cache are cleared, and the saved flag keeps the success
            // text.
            sent = true; files = emptyList(); uploaded.clear()
          }
          finally { busy = false }
        }
      }
    }
  }
}
