/*
 * Posts the weekday reminder notification when its alarm fires, in the language kept in the
 * "notify" prefs (default "en"). It names the stored day if there is one and otherwise uses the
 * blank-day text. Then it records today as the skip date and re-arms the next reminder.
 */
package app.obsalin.android.platform

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.obsalin.android.ui.Strings
import java.time.LocalDate

class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val prefs = context.getSharedPreferences("notify", Context.MODE_PRIVATE)
        val t = Strings(context, prefs.getString("lang", null) ?: "en")
        val name = prefs.getString("day", null)
        Channels.post(
            context, "reminder", AndroidNotifier.ID_REMINDER,
            t("notify.reminder"),
            if (name != null) t("notify.reminderDay", "name" to name) else t("notify.reminderBlank"),
        )
        // Mark today as done so the re-armed alarm moves past it.
        prefs.edit().putString("skip", LocalDate.now().toString()).apply()
        Reminders.schedule(context)
    }
}
