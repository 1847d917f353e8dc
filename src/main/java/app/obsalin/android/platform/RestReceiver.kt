/*
 * Posts the rest-over notification when the rest alarm fires, in the language saved by
 * RestAlarm.schedule (default "en").
 */
package app.obsalin.android.platform

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.obsalin.android.FitnessApp
import app.obsalin.android.ui.Strings

class RestReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Skip when the app is in the foreground and the countdown is visible.
        val foreground = (context.applicationContext as? FitnessApp)?.notifier?.foreground == true
        // Both checks must hold to stay silent. If the application isn't a FitnessApp, foreground
        // is false and the notification is posted.
        if (foreground && Channels.visible()) return
        val prefs = context.getSharedPreferences("notify", Context.MODE_PRIVATE)
        val t = Strings(context, prefs.getString("lang", null) ?: "en")
        Channels.post(
            context,
            "rest",
            AndroidNotifier.ID_REST,
            t("rest.over"),
            t("notify.restBody"),
        )
    }
}
