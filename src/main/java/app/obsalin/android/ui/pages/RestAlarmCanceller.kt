package app.obsalin.android.ui.pages

import android.content.Context

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableLongState

import app.obsalin.android.platform.RestAlarm

/** Dispose hook: cancels the rest alarm if the rest period has not ended yet. */
class RestAlarmCanceller(private val context: Context, private val end: MutableLongState) : DisposableEffectResult {
    override fun dispose() {
        // The end time is read when disposed; once it has passed, the alarm is left alone.
        if (System.currentTimeMillis() < end.longValue) RestAlarm.cancel(context)
    }
}
