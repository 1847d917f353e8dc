package app.obsalin.android.ui.pages

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.obsalin.android.ui.LocalApp
import app.obsalin.android.ui.LocalPalette
import app.obsalin.android.ui.Strip
import app.obsalin.core.JobStatus

// Status strip for the current generation job, with the matching action.
@Composable
private fun JobStrip() {
  val app = LocalApp.current
  val t = app.t
  val palette = LocalPalette.current
  // No job, or any status besides these three, renders no strip.
  val job = app.home.job ?: return
  when (job.status) {
    JobStatus.Running -> Strip(t("job.running"), tag = "job-strip", busy = true)
    // Actions are remembered per app, so recomposition keeps the same lambda.
    JobStatus.WaitingModel ->
      Strip(
        t("job.waiting"),
        t("job.configure"),
        palette.warn,
        "job-strip",
        onAction = remember(app) { { app.go("model-add") } },
      )
    // A null error still shows the failure message, with an empty error value.
    JobStatus.Failed ->
      Strip(
        t("job.failed", "error" to (job.error ?: "")),
        t("job.retry"),
        palette.danger,
        "job-strip",
        onAction = remember(app) { { app.run { app.home.retry() } } },
      )
    else -> {}
  }
}
