/*
 * Stores the workout reminder settings for the scheduler and posts general notifications.
 * scheduleReminders writes the reminder as JSON, the next day's name, today's date when today is
 * skipped, and the current language into the shared notify preferences, then has Reminders
 * schedule from them.
 */
package app.obsalin.android.platform

import android.content.Context
import androidx.core.content.edit
import app.obsalin.core.Notifier
import app.obsalin.core.Reminder
import app.obsalin.core.coreJson
import java.time.LocalDate

/**
 * [Notifier] backed by Android notifications and the scheduled workout reminder.
 */
class AndroidNotifier(private val context: Context, private val lang: () -> String) : Notifier {
    override val supportsReminders: Boolean = true

    /** True while the activity is in the foreground. */
    @Volatile var foreground: Boolean = false
    override val isForeground: Boolean get() = foreground

    override fun notify(title: String, body: String) {
        Channels.post(context, Channels.GENERAL, ID_GENERAL, title, body)
    }

    override fun scheduleReminders(reminder: Reminder?, nextDayName: String?, skipToday: Boolean) {
        context.getSharedPreferences(Channels.PREFS, Context.MODE_PRIVATE).edit {
            // A null value removes the key, so clearing the reminder deletes the stored entry.
            putString(KEY_REMINDER, reminder?.let { coreJson.encodeToString(Reminder.serializer(), it) })
            putString(KEY_DAY, nextDayName)
            putString(KEY_SKIP, if (skipToday) LocalDate.now().toString() else null)
            putString(KEY_LANG, lang())
        }
        // edit applies the changes to the in-memory preferences at once, so the scheduler reads
        // the new values.
        Reminders.schedule(context)
    }

    companion object {
        const val KEY_REMINDER = "reminder"
        const val KEY_DAY = "day"
        const val KEY_SKIP = "skip"
        const val KEY_LANG = "lang"

        // Stable notification ids: one per topic, replaced by the next post.
        const val ID_GENERAL = 1
        const val ID_REMINDER = 2
        const val ID_REST = 3
    }
}
