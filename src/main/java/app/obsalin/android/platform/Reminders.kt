/*
 * Works out and arms the next weekday reminder from a Reminder stored as JSON in the "notify"
 * prefs, skipping the date saved by ReminderReceiver.
 */
package app.obsalin.android.platform

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import app.obsalin.core.Reminder
import app.obsalin.core.coreJson
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId

/** Weekday reminder alarm; re-armed after every fire. */
object Reminders {
    /** Next enabled-weekday occurrence after [now], unless that date is [skipDate]. */
    fun next(reminder: Reminder, now: LocalDateTime, skipDate: String?): LocalDateTime? {
        val time = LocalTime.parse(reminder.time)
        // Days 0..7 run from today through the same weekday next week, with weekdays as ISO values
        // 1 (Monday) to 7. For a Monday 09:00 reminder checked Monday at 10:00, day 0 fails
        // isAfter and day 7 is picked. If no weekdays are set, the result is null.
        return (0L..7L)
            .asSequence()
            .map { now.toLocalDate().plusDays(it) }
            .filter { reminder.weekdays.contains(it.dayOfWeek.value) && it.toString() != skipDate }
            .map { it.atTime(time) }
            .firstOrNull { it.isAfter(now) }
    }

    /**
     * The fixed request code 0 and intent make every call yield a matching PendingIntent, so
     * cancel hits the armed alarm.
     */
    private fun intent(context: Context) = PendingIntent.getBroadcast(
        context, 0, Intent(context, ReminderReceiver::class.java),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    fun schedule(context: Context) {
        val prefs = context.getSharedPreferences("notify", Context.MODE_PRIVATE)
        val alarms = context.getSystemService(AlarmManager::class.java)
        // The alarm is cancelled before the early returns, so clearing the stored reminder, or
        // having no next date, leaves no alarm armed.
        alarms.cancel(intent(context))
        val json = prefs.getString("reminder", null) ?: return
        val reminder = coreJson.decodeFromString(Reminder.serializer(), json)
        val nextAt = next(reminder, LocalDateTime.now(), prefs.getString("skip", null)) ?: return
        Channels.wake(context, nextAt.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(), AndroidNotifier.ID_REMINDER, intent(context))
    }
}
